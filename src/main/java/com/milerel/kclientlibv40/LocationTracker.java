package com.milerel.kclientlibv40;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/** A LocationTracker instance is used to track the current location of the device using the
    information provided by the Android Location API.

The constructor clears the last location value but does nothing else.

When location information is reported by LocationManager, the onLocationChanged method is invoked,
which stores a copy of the reported location as the last location value.
**/

public class LocationTracker implements LocationListener {
	/**
	 * Volatile so callbacks and polling threads see new values; locks use the current object, so
	 * swapping it can leave two threads holding different locks.
	 */
	private volatile Location lastLocation = null;

	private volatile boolean providerEnabled = true;

	public LocationTracker() {
		lastLocation = null;
	}

	// clearLocation forces a reset of the location information.
	public void clearLocation() {
		Location current = lastLocation;
		if (current != null) {
			synchronized (current) {
				lastLocation = null;
			}
		}
	}

	// readLocation returns 0 if there is no location information available, 2 otherwise.
	public int readLocation(StringHolder vLongitude, StringHolder vLatitude, StringHolder vAltitude, StringHolder vSpeed, StringHolder vBearing, StringHolder vAccuracy) {
		// The field is read once into a local so it cannot become null after this check.
		Location current = lastLocation;
		if (current == null) {
			return 0;
		}
		synchronized (current) {
			// Longitude and latitude are scaled by gpsDistance; altitude, speed, bearing and
			// accuracy are not.
			vLongitude.value = CUtil.DoubleToString(current.getLongitude() * CDadosCarregados.gpsDistance,19,9);
			vLatitude.value = CUtil.DoubleToString(current.getLatitude() * CDadosCarregados.gpsDistance,19,9);
			if (current.hasAltitude()) {
				vAltitude.value = CUtil.DoubleToString(current.getAltitude(),19,9);
			} else {
				// An empty string marks a value the provider did not report.
				vAltitude.value = "";
			}
			if (current.hasSpeed()) {
				vSpeed.value =  CUtil.DoubleToString(current.getSpeed(),19,9);
			} else {
				vSpeed.value = "";
			}
			if (current.hasBearing()) {
				vBearing.value = CUtil.DoubleToString(current.getBearing(),19,9);
			} else {
				vBearing.value = "";
			}
			if (current.hasAccuracy()) {
				vAccuracy.value = CUtil.DoubleToString(current.getAccuracy(),19,9);
			} else {
				vAccuracy.value = "";
			}

			return 2;
		}
	}

	@Override
	public void onLocationChanged(Location arg0) {
		Location current = lastLocation;
		if (current == null) {
			// Copying keeps later changes to the provider's object from reaching the stored
			// location.
			lastLocation = new Location(arg0);
		} else {
			synchronized (current) {
			    lastLocation = new Location(arg0);
			}
		}
	}

	@Override
	public void onProviderDisabled(String arg0) {
		providerEnabled = false;
	}

	@Override
	public void onProviderEnabled(String arg0) {
		providerEnabled = true;
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}
	
	// waitForLocation returns 0 if no location could be read before the timeout,
	// 1 if the location of "this" LocationTracker was read while another tracker was given, and
	// 2 if it was read while no other tracker was given, or if it was read from the other tracker.
	public int waitForLocation(int timeout, StringHolder vLongitude, StringHolder vLatitude, StringHolder vAltitude, StringHolder vSpeed, StringHolder vBearing, StringHolder vAccuracy, LocationTracker tempLocationTracker, String name) {
		// Starts fresh so only a location that arrives during this call can be returned.
		clearLocation();

		LocationManager LocationMgr = null;
		// Without a dialog or a provider name, the last-known fallback is skipped.
		if (CDadosCarregados.formDialog != null && !name.equals("")) {
			LocationMgr = (LocationManager) CDadosCarregados.formDialog.getSystemService(Context.LOCATION_SERVICE);
		}

		if (tempLocationTracker != null) {
			tempLocationTracker.clearLocation();
		}

		int loops = 0;

		long startTime = CUtil.uptimeMillis();
		long when = CUtil.uptimeMillis();
		long elapsed;

		while (true) {
			elapsed = (when - startTime);
			// The timeout is in milliseconds and is checked before each try, so 0 returns 0 at
			// once.
			if (elapsed >= timeout) {
				break;
			} else {
				Location current = lastLocation;
				if (current != null) {
					synchronized (current) {
						vLongitude.value = CUtil.DoubleToString(current.getLongitude() * CDadosCarregados.gpsDistance,19,9);
						vLatitude.value = CUtil.DoubleToString(current.getLatitude() * CDadosCarregados.gpsDistance,19,9);
						if (current.hasAltitude()) {
							vAltitude.value = CUtil.DoubleToString(current.getAltitude(),19,9);
						} else {
							vAltitude.value = "";
						}
						if (current.hasSpeed()) {
							vSpeed.value = CUtil.DoubleToString(current.getSpeed(),19,9);
						} else {
							vSpeed.value = "";
						}
						if (current.hasBearing()) {
							vBearing.value = CUtil.DoubleToString(current.getBearing(),19,9);
						} else {
							vBearing.value = "";
						}
						if (current.hasAccuracy()) {
							vAccuracy.value = CUtil.DoubleToString(current.getAccuracy(),19,9);
						} else {
							vAccuracy.value = "";
						}

						if (tempLocationTracker != null) {
							// 1 tells the caller its own tracker answered even though another
							// tracker was supplied.
							return 1;
						} else {
							return 2;
						}
					}
				} else {
					// check whether the other tracker has a location now
					if (tempLocationTracker != null && tempLocationTracker.readLocation(vLongitude, vLatitude, vAltitude, vSpeed, vBearing, vAccuracy) != 0) {
						return 2;
					}

					// on the fifth attempt, fall back to a recent last known location of the provider
					if (++loops == 5 && !name.equals("") && LocationMgr != null) {
						try {
							Location gpsLocation = LocationMgr.getLastKnownLocation(name);
							// A fix older than 40 seconds by wall clock is ignored.
							if (gpsLocation != null && (System.currentTimeMillis() - gpsLocation.getTime()) < 40000) {
								// the next pass reads and returns this location without sleeping
								if (tempLocationTracker != null) {
									tempLocationTracker.lastLocation = gpsLocation;
								} else {
									lastLocation = gpsLocation;
								}
								// Skips the sleep; the next pass returns the stored fix.
								continue;
							}
						} catch(Exception ex) {
						}
					}
				}

				// couldn't get location yet--sleep a little and try again.
				CUtil.sleepMillis(500);
				// Uptime is used for the timeout so wall-clock changes do not shorten or lengthen
				// the wait.
				when = CUtil.uptimeMillis();
			}
		}

		return (0);
	}
}
