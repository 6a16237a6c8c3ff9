package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GPSConnect on the network provider, then the position command: the location the device reports
 * reaches the form's targets. On the GPS provider, the NMEA sentences the device reports do.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsPositionTest extends DeviceForm {
	// FormRunner's numbers of startLocationUpdates and getGpsPosition
	static final int GPS_CONNECT = 155, GPS_POSITION = 156, DISTANCE_AND_BEARING = 158;

	@Test
	public void positionOfTheDeviceReachesTheTargets() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// the button connects (mode 2, network) and asks for the position, 10 s at most, into CTRL(2) and CTRL(1)
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + GPS_CONNECT
				+ ", '0|\"\"|\"\"|\"\"|0|\"\"|2', 1, 91)");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + GPS_POSITION
				+ ", '0|CTRL(2)|CTRL(1)|||||||10|||||', 2, 92)");
		CDadosCarregados.gpsDistance = 1.0;
		CDadosCarregados.networkTracker = null;
		final CMyFormDlg form = open();
		view(form, 3).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CDadosCarregados.networkTracker != null;
			}
		});
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(41.15);
		here.setLongitude(-8.61);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !view(form, 1).getText().toString().equals("Sample project");
			}
		});
		// the first target takes the longitude (LocationTracker.waitForLocation fills it first)
		assertEquals(-8.61, Double.parseDouble(view(form, 2).getText().toString().trim()), 1e-6);
		assertEquals(41.15, Double.parseDouble(view(form, 1).getText().toString().trim()), 1e-6);
	}

	@Test
	public void nmeaSentencesOfTheDeviceReachTheTargets() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the button connects (mode 1, GPS with NMEA) and asks for the position with a satellite
		// target, which waits for the sentences: CTRL(2) takes the longitude, CTRL(1) the date
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + GPS_CONNECT
				+ ", '0|\"\"|\"\"|\"\"|0|\"\"|1', 1, 91)");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + GPS_POSITION
				+ ", '0|CTRL(2)|||||CTRL(1)|||10|||||', 2, 92)");
		CDadosCarregados.gpsDistance = 1.0;
		CDadosCarregados.nmeaParser = null;
		final CMyFormDlg form = open();
		view(form, 3).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// a sentence each turn, until the parser has read one cycle after the request
				if (CDadosCarregados.nmeaParser != null)
					shadowOf(locations).simulateNmeaMessage("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n",
							System.currentTimeMillis());
				return view(form, 1).getText().toString().equals("20940323");
			}
		});
		assertEquals(11.5166666667, Double.parseDouble(view(form, 2).getText().toString().trim()), 1e-6);
	}

	@Test
	public void distanceAndBearingFromLisbonToPorto() {
		// longitude and latitude of each point (east and north positive), the targets of the distance and the bearing
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + DISTANCE_AND_BEARING
				+ ", '-9.1393|38.7223|-8.6291|41.1579|CTRL(2)|CTRL(1)', 1, 91)");
		CDadosCarregados.gpsDistance = 1.0;
		final CMyFormDlg form = open();
		view(form, 3).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !view(form, 1).getText().toString().equals("Sample project");
			}
		});
		assertEquals(274116, Double.parseDouble(view(form, 2).getText().toString().trim()), 1);
		assertEquals(8.96, Double.parseDouble(view(form, 1).getText().toString().trim()), 0.01);
	}
}
