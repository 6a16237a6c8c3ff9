/*
 * Carries out script commands that reach the device and the data layer: sending SMS, starting,
 * reading and stopping location updates, great-circle distance and bearing, a busy dialog, battery
 * and memory readings, remote database transactions and the terminal code. Each command packs its
 * arguments into the item name, split by tokenSeparator, and reads them in a fixed order. Some
 * tokens are evaluated as expressions; others are the names of script targets that form.SetTarget
 * writes. Most commands report through CDadosCarregados.setResult or clearResult on the command's
 * error state. Location commands share state in static CDadosCarregados fields, so
 * startLocationUpdates must run before getGpsPosition, and stopLocationUpdates clears that state
 * again.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.WindowManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

// Runs script commands for SMS, location, progress dialog, battery, memory and
// database transaction handling.
public class CommandSender {

    /**
     * Splits a command's item name into its positional arguments, so every method must read its
     * tokens in the exact order they were packed.
     */
    static final String tokenSeparator = CDadosCarregados.startMarker;

    /**
     * Passed to CUtil.runOnHandlerAndWait for the work that touches dialogs and the location
     * manager.
     */
    Handler handler;
    /**
     * Used as the Context for intents, receivers, system services and dialogs, and holds the
     * shared scanReceiver and progressDialog slots.
     */
    CMyFormDlg form;
    ExpressionEvaluator helper;

    // ---- Comunicacao ----------------------------------------------------------------------------------
    void sendSms(ScriptCommand command) {
        // Reads the number, an encoding token and the message, in that order. With SEND_SMS
        // permission it sends directly and blocks until every part reports back. Without it, it
        // hands off to a messaging app. Success clears the error state; any failure sets it to -1
        // with the reason appended.
        int waitCount = 0;
        final BroadcastReceiver smsStatusReceiver;
        boolean useSdk;

        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        String number = evaluateText(t.GetNextToken(), getItemVars(command));
        int encoding = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        String message = evaluateText(t.GetNextToken(), getItemVars(command));

        // The permission decides between sending directly and only opening a compose screen, which
        // needs no permission.
        useSdk = form.hasPermission(android.Manifest.permission.SEND_SMS);

        try {
            if (useSdk) {
                PendingIntent pendingIntentSms = PendingIntent.getBroadcast(form, 0, new Intent("SMS_SENT"), 0);
                // scanReceiver is a single slot that other receivers also use. Whatever is there
                // is unregistered and replaced, and the slot is emptied after the wait.
                if (form.scanReceiver != null) {
                    try {
                        form.unregisterReceiver(form.scanReceiver);
                    } catch (Exception ignored) {
                    }
                }
                // Counts OK reports per part; -1 marks a failure report and -2 a timeout. It is
                // atomic because the receiver writes it while this thread polls it.
                final AtomicInteger partsSent = new AtomicInteger(0);
                final StringHolder result = new StringHolder("");
                smsStatusReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Each sent part fires one SMS_SENT broadcast. Any non-OK code stores a
                        // reason and sets the count to -1, which ends the polling loop below.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                partsSent.incrementAndGet();
                                break;
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                result.value = "Generic failure!";
                                partsSent.set(-1);
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                result.value = "No service.";
                                partsSent.set(-1);
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                result.value = "Null PDU.";
                                partsSent.set(-1);
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                result.value = "Radio off.";
                                partsSent.set(-1);
                                break;
                            default:
                                result.value = "Unspecifyed error.";
                                partsSent.set(-1);
                        }
                    }
                };
                form.scanReceiver = smsStatusReceiver;
                form.registerReceiver(smsStatusReceiver, new IntentFilter("SMS_SENT"));
                SmsManager smsManager = SmsManager.getDefault();
                final int partLength;
                // A message that fits in ASCII may be up to 160 characters in one part; any other
                // character lowers that to 70. For example, 100 plain ASCII letters go as one
                // part, but 100 characters that include "ç" are split.
                if (StandardCharsets.US_ASCII.newEncoder().canEncode(message)) {
                    partLength = 160;
                } else {
                    partLength = 70;
                }
                // Stays 1 for the single-part send, so the loop waits for exactly one report.
                int partCount = 1;
                if ((message.length() <= partLength)) {
                    smsManager.sendTextMessage(number, null, message, pendingIntentSms, null);
                } else {
                    // split the message.
                    ArrayList<String> parts = smsManager.divideMessage(message);
                    partCount = parts.size();
                    ArrayList<PendingIntent> intentList = new ArrayList<PendingIntent>();
                    for (int i = 0; i < partCount; i++) {
                        // All parts report through the same SMS_SENT action, so the receiver
                        // cannot tell them apart and only counts them.
                        intentList.add(PendingIntent.getBroadcast(form, 0, new Intent("SMS_SENT"), 0));
                    }
                    smsManager.sendMultipartTextMessage(number, null, parts, intentList, null);
                }
                // Polls every 200 ms. waitCount passes 100 only after 100 sleeps, about 20
                // seconds, and then a timeout is recorded. The receiver was registered without a
                // Handler, so Android delivers its broadcasts on the main thread; this blocking
                // loop needs to run on another thread to see them.
                while (partsSent.get() > -1 && partsSent.get() < partCount) {
                    waitCount++;
                    if (waitCount > 100) {
                        result.value = "Timeout waiting for SMS sent result!";
                        partsSent.set(-2);
                        break;
                    }
                    CUtil.sleepMillis(200);
                }
                // The receiver is removed whatever the outcome, and unregister errors are ignored
                // so they cannot mask the send result.
                try {
                    form.unregisterReceiver(form.scanReceiver);
                    form.scanReceiver = null;
                } catch (Exception ex) {
                }
                // A negative count is either a failure code or the timeout. It becomes an
                // exception so the catch below reports it with the common prefix.
                if (partsSent.get() < 0) {
                    throw new Exception(result.value);
                }
            } else {
                // Nothing is sent here: the user finishes in the messaging app, and the result is
                // cleared as soon as that activity starts.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + number));
                if (!number.equals("")) {
                    intent.putExtra("address", number);
                }
                intent.putExtra("sms_body", message);
                form.startActivity(intent);
            }
        } catch (Exception ex) {
            // Any exception from intents, registration or sending is reported as -1, with its
            // message after a fixed prefix.
            CDadosCarregados.setResult(getItemErrorState(command), -1, "Unable to send SMS!\r\n" + ex.getMessage(), "1.613", command.commandId);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }
    // ---- GPS ------------------------------------------------------------------------------------------
    void startLocationUpdates(final ScriptCommand command) {
        // Token order is: minimum time, three target tokens that are evaluated but not used,
        // minimum distance, provider type, then location type. The location type selects the mode:
        // 1 is GPS with an NMEA parser, 2 is network and 3 is both. Values outside 1..3 fall back
        // to 1, so 0 or 7 both give GPS.
        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        final int minTime = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        final String latitudeTarget = evaluateSimple(t.GetNextToken(), getItemVars(command)); // Nao usado
        final String longitudeTarget = evaluateSimple(t.GetNextToken(), getItemVars(command)); // Nao usado
        final String altitudeTarget = evaluateSimple(t.GetNextToken(), getItemVars(command)); // Nao usado
        final int minDistance = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        final String providerType = evaluateText(t.GetNextToken(), getItemVars(command));
        int tempType = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));

        if ((tempType < 1) || (tempType > 3)) {
            tempType = 1;
        }
        final int locationType = tempType;

        // Without fine location permission it returns -20 before any shared location state
        // changes.
        if (!form.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            CDadosCarregados.setResult(getItemErrorState(command), -20, "User did not give permission to access location!", "1.2254", command.commandId);
            return;
        }

        // The mode is stored before the providers are set up, so it keeps the new value even when
        // setup below fails.
        CDadosCarregados.gpsIndex = locationType;
        // Registration runs through the handler. The task sets the command's result itself,
        // because it cannot return it to this method.
        CUtil.runOnHandlerAndWait(true, handler, new UiTask() {
            public void refresh() {
                LocationManager myLocationManager = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
                LocationTracker tempListenerGpsA;
                LocationTracker tempListenerGpsB;
                GpsNmeaParser tempListenerNMEA;
                if (myLocationManager == null) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "LOCATION_SERVICE service not found!", "1.553", command.commandId);
                    return;
                }
                tempListenerGpsA = null;
                tempListenerGpsB = null;
                tempListenerNMEA = null;

                // GPS mode and the combined mode both register the NMEA parser and a tracker on
                // the GPS provider, with a fixed 100 ms and 0 m. Only pure GPS mode fails on a
                // disabled GPS, because the combined mode can still use the network.
                if ((CDadosCarregados.gpsIndex == 1) || (CDadosCarregados.gpsIndex == 3)) {
                    tempListenerGpsA = new LocationTracker();
                    tempListenerNMEA = new GpsNmeaParser();
                    try {
                        myLocationManager.addNmeaListener(tempListenerNMEA);
                        myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100L, 0.0f, tempListenerGpsA);
                        if (CDadosCarregados.gpsIndex == 1) {
                            if (!myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                CDadosCarregados.setResult(getItemErrorState(command), -1, "GPS is disabled!", "1.554", command.commandId);
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        CDadosCarregados.setResult(getItemErrorState(command), -1, "Error connecting to GPS provider!\r\n" + ex.getMessage(), "1.555", command.commandId);
                        return;
                    }
                }

                // The network tracker is registered the same way. Only pure network mode fails
                // when that provider is disabled.
                if ((CDadosCarregados.gpsIndex == 2) || (CDadosCarregados.gpsIndex == 3)) {
                    tempListenerGpsB = new LocationTracker();
                    try {
                        myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100L, 0.0f, tempListenerGpsB);
                        if (CDadosCarregados.gpsIndex == 2) {
                            if (!myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                CDadosCarregados.setResult(getItemErrorState(command), -1, "Network location is disabled!", "1.2021", command.commandId);
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        CDadosCarregados.setResult(getItemErrorState(command), -1, "Error connecting to GPS provider!\r\n" + ex.getMessage(), "1.555", command.commandId);
                        return;
                    }
                }

                // Combined mode fails only when both providers are off. For example, GPS off with
                // network on still succeeds.
                if (CDadosCarregados.gpsIndex == 3) {
                    if ((!myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) && (!myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                        CDadosCarregados.setResult(getItemErrorState(command), -1, "GPS and network location are disabled!", "1.2022", command.commandId);
                        return;
                    }
                }
                // The shared fields are set only after every check passes. getGpsPosition and
                // stopLocationUpdates read them; a null locationManager means not started.
                CDadosCarregados.locationManager = myLocationManager;
                CDadosCarregados.gpsStateA = tempListenerGpsA;
                CDadosCarregados.gpsStateB = tempListenerGpsB;
                CDadosCarregados.gpsHelper = tempListenerNMEA;
                CDadosCarregados.clearResult(getItemErrorState(command));
            }
        });
    }

    void getGpsPosition(ScriptCommand command) {
        // Only the first and ninth tokens are evaluated, as numbers; the ninth is the timeout in
        // seconds. The rest are script target names, taken as written, that receive the position,
        // satellite data, fix result and accuracy.
        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        int maxSeconds = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        String latitude = t.GetNextToken();
        String longitude = t.GetNextToken();
        String altitude = t.GetNextToken();
        String heading = t.GetNextToken();
        String speed = t.GetNextToken();
        String satUsePRN = t.GetNextToken();
        String satUseAzim = t.GetNextToken();
        String satUseElev = t.GetNextToken();
        int timeout = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        String satCapPRN = t.GetNextToken();
        String satCapAzim = t.GetNextToken();
        String satCapElev = t.GetNextToken();
        String fixResult = t.GetNextToken();
        String accuracy = t.GetNextToken();

        // ---- Parameters for return ----
        StringHolder retLatitude = new StringHolder("");
        StringHolder retLongitude = new StringHolder("");
        StringHolder retAltitude = new StringHolder("");
        StringHolder retHeading = new StringHolder("");
        StringHolder retSpeed = new StringHolder("");
        StringHolder retSatPrn = new StringHolder("");
        StringHolder retSatAzimuth = new StringHolder("");
        StringHolder retSatElevation = new StringHolder("");
        StringHolder retSatSnr = new StringHolder("");
        StringHolder retSatUse = new StringHolder("");
        StringHolder retSatCount = new StringHolder("");
        StringHolder retAccuracy = new StringHolder("");

        int result;

        // Requires a successful startLocationUpdates and no stopLocationUpdates since then.
        if (CDadosCarregados.locationManager == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, "Call GPSConnect first!", "1.1722", command.commandId);
            return;
        }

        // Checks again, at read time, that the chosen provider is still enabled. Combined mode is
        // not checked here.
        try {
            if (CDadosCarregados.gpsIndex == 1) {
                if (!CDadosCarregados.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "GPS is disabled!", "1.1723", command.commandId);
                    return;
                }
            } else if (CDadosCarregados.gpsIndex == 2) {
                if (!CDadosCarregados.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "Network location is disabled!", "1.2021", command.commandId);
                    return;
                }
            }
        } catch (Exception ex) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, "Error checking for GPS provider status!", "1.1724", command.commandId);
            return;
        }

        // If all six satellite targets are empty, a plain wait on the GPS tracker is enough.
        // Otherwise the NMEA parser is used, because it also fills the satellite fields. The
        // timeout is converted to milliseconds, so 30 becomes 30000.
        if (CDadosCarregados.gpsIndex == 1) {
            if ((satUsePRN.equals("")) && (satUseAzim.equals("")) && (satUseElev.equals("")) && (satCapPRN.equals("")) && (satCapAzim.equals("")) && (satCapElev.equals(""))) {
                result = CDadosCarregados.gpsStateA.waitForLocation(timeout * 1000, retLatitude, retLongitude, retAltitude, retHeading, retSpeed, retAccuracy, null, "");
            } else {
                result = CDadosCarregados.gpsHelper.waitForFix(timeout * 1000, retLatitude, retLongitude, retAltitude, retHeading, retSpeed, retSatPrn, retSatAzimuth, retSatElevation, retSatSnr, retSatUse, retSatCount, retAccuracy, null);
            }
            // In GPS mode a result of 2 is reported as 1, so fixResult never shows 2 for this
            // mode.
            if (result == 2) {
                result = 1;
            }
        } else if (CDadosCarregados.gpsIndex == 2) {
            // Network positions carry no satellite data, so those fields are emptied before the
            // targets are written.
            retSatPrn.value = "";
            retSatAzimuth.value = "";
            retSatElevation.value = "";
            retSatSnr.value = "";
            retSatUse.value = "";
            retSatCount.value = "";
            result = CDadosCarregados.gpsStateB.waitForLocation(timeout * 1000, retLatitude, retLongitude, retAltitude, retHeading, retSpeed, retAccuracy, null, LocationManager.NETWORK_PROVIDER);
        } else {
            if ((satUsePRN.equals("")) && (satUseAzim.equals("")) && (satUseElev.equals("")) && (satCapPRN.equals("")) && (satCapAzim.equals("")) && (satCapElev.equals(""))) {
                // Combined mode passes the network tracker and provider name along with the GPS
                // source, so either one can supply the position.
                result = CDadosCarregados.gpsStateA.waitForLocation(timeout * 1000, retLatitude, retLongitude, retAltitude, retHeading, retSpeed, retAccuracy, CDadosCarregados.gpsStateB, LocationManager.NETWORK_PROVIDER);
            } else {
                result = CDadosCarregados.gpsHelper.waitForFix(timeout * 1000, retLatitude, retLongitude, retAltitude, retHeading, retSpeed, retSatPrn, retSatAzimuth, retSatElevation, retSatSnr, retSatUse, retSatCount, retAccuracy, CDadosCarregados.gpsStateB);
            }
        }

        if (result == 0) { // Timeout waiting for fix
            // After a timeout, only the four satellite-related targets are written, from whatever
            // was collected; the position targets keep their old values. The error state is then
            // set to -1. If getGpsStatus works, satCapPRN is overwritten with the maximum
            // satellite count, and any failure there is ignored.
            form.SetTarget(satUseElev, retSatSnr.value, true, true, getItemVars(command));
            form.SetTarget(satCapPRN, retSatElevation.value, true, true, getItemVars(command));
            form.SetTarget(satCapAzim, retSatUse.value, true, true, getItemVars(command));
            form.SetTarget(satCapElev, retSatCount.value, true, true, getItemVars(command));
            CDadosCarregados.setResult(getItemErrorState(command), -1, "Timeout waiting for GPS coordinates!", "1.557", command.commandId);
            try {
                 GpsStatus locationGps = CDadosCarregados.locationManager.getGpsStatus(null);
                 form.SetTarget(satCapPRN, CUtil.intToString(locationGps.getMaxSatellites()), true, true, getItemVars(command));
            } catch (Exception ignored) {
            }
            return;
        }

        // After a fix, every target is written, including the numeric result, and the error state
        // is cleared.
        form.SetTarget(latitude, retLatitude.value, true, false, getItemVars(command));
        form.SetTarget(longitude, retLongitude.value, true, false, getItemVars(command));
        form.SetTarget(altitude, retAltitude.value, true, true, getItemVars(command));
        form.SetTarget(heading, retHeading.value, true, true, getItemVars(command));
        form.SetTarget(speed, retSpeed.value, true, false, getItemVars(command));
        form.SetTarget(satUsePRN, retSatPrn.value, false, true, getItemVars(command));
        form.SetTarget(satUseAzim, retSatAzimuth.value, false, true, getItemVars(command));
        form.SetTarget(satUseElev, retSatSnr.value, true, true, getItemVars(command));
        form.SetTarget(satCapPRN, retSatElevation.value, true, true, getItemVars(command));
        form.SetTarget(satCapAzim, retSatUse.value, true, true, getItemVars(command));
        form.SetTarget(satCapElev, retSatCount.value, true, true, getItemVars(command));
        form.SetTarget(fixResult, CUtil.intToString(result), true, false, getItemVars(command));
        form.SetTarget(accuracy, retAccuracy.value, true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Removes each listener that exists and nulls all four shared fields, so a later
     * getGpsPosition asks for a new start. When nothing was started, it only clears the result.
     * gpsIndex is left as it was.
     */
    void stopLocationUpdates(ScriptCommand command) {
        if (CDadosCarregados.locationManager != null) {
            try {
                if (CDadosCarregados.gpsStateA != null) {
                    CDadosCarregados.locationManager.removeUpdates(CDadosCarregados.gpsStateA);
                }
                if (CDadosCarregados.gpsHelper != null) {
                    CDadosCarregados.locationManager.removeNmeaListener(CDadosCarregados.gpsHelper);
                }
                if (CDadosCarregados.gpsStateB != null) {
                    CDadosCarregados.locationManager.removeUpdates(CDadosCarregados.gpsStateB);
                }
                CDadosCarregados.gpsHelper = null;
                CDadosCarregados.gpsStateA = null;
                CDadosCarregados.gpsStateB = null;
                CDadosCarregados.locationManager = null;
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error removing location listener!\r\n" + ex.getMessage(), "1.558", getItemCode(command));
                return;
            }
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void calculateDistanceAndBearing(ScriptCommand command) {
        // Reads longitude before latitude for each point, then two target names for distance and
        // bearing. It never sets or clears the command's error state.
        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        double lon1 = CUtil.StringToDouble(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        double lat1 = CUtil.StringToDouble(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        double lon2 = CUtil.StringToDouble(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        double lat2 = CUtil.StringToDouble(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        String distance = t.GetNextToken();
        String bearing = t.GetNextToken();

        // Inputs are divided by gpsDistance before conversion to radians. For example, with a
        // divisor of 100000, 3812345 becomes 38.12345 degrees.
        lon1 /= CDadosCarregados.gpsDistance;
        lat1 /= CDadosCarregados.gpsDistance;
        lon2 /= CDadosCarregados.gpsDistance;
        lat2 /= CDadosCarregados.gpsDistance;

        lon1 = lon1 * Math.PI / 180; lat1 = lat1 * Math.PI / 180;
        lon2 = lon2 * Math.PI / 180; lat2 = lat2 * Math.PI / 180;
        double p1;
        // d1 is the cosine of the central angle between the two points, from the spherical law of
        // cosines.
        double d1 = ( Math.sin(lat1) * Math.sin (lat2) + Math.cos(lat1) * Math.cos (lat2) *  Math.cos (lon1 - lon2));
        double d;
        // c1 and p1 form acos(d1) out of atan, as atan(-x/sqrt(1-x*x)) + π/2. With d1 = 0, p1 =
        // π/2. For identical points d1 = 1: c1 is -Infinity, atan gives -π/2, and p1 is 0.
        double c1 = (0 - d1) / Math.sqrt(-d1 * d1 + 1);
        p1 = Math.atan(c1) + (Math.atan(1) * 2);

        // Scales the central angle in radians by a fixed chain of factors and then by 1000. The
        // result is written with 5 decimals, and p1 = 0 gives 0.
        d = p1 * 3437.74677 * 1.1508 * 1.6093470878864446 * 1000;
        form.SetTarget(distance, CUtil.DoubleToString(d, 15, 5), true, false, getItemVars(command));

        // a1, a2 and a repeat the d1, c1 and p1 steps, so a is the same central angle.
        double a1 = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon1 - lon2);
        double a2 = (0 - a1) / Math.sqrt(-a1 * a1 + 1);
        double a = Math.atan(a2) + (Math.atan(1) * 2);
        // b1 is the cosine of the initial course. When sin(lon2 - lon1) is negative the bearing is
        // acos(b1); otherwise it is 2π minus that. The bearing is then converted to degrees. For
        // example, due north along one meridian gives b1 = 1, acos 0, and a bearing of 360.
        double b1 = ( Math.sin(lat2) - (Math.sin (lat1) * Math.cos(a)) ) / (Math.cos(lat1) * Math.sin(a) );
        double b;
        if (Math.sin(lon2 - lon1) < 0) {
            b = Math.atan((0 - b1) / Math.sqrt(-b1 * b1 + 1)) + (Math.atan(1) * 2);
        } else {
            b = (2 * Math.PI) - ((Math.atan((0 - b1) / Math.sqrt(-b1 * b1 + 1)) + (Math.atan(1) * 2)));
        }
        b = +(b * 180) / Math.PI;
        form.SetTarget(bearing, CUtil.DoubleToString(b, 15, 5), true, false, getItemVars(command));
    }
    // ---- Messages -------------------------------------------------------------------------------------
    void showProgressDialog(final ScriptCommand command) {
        // Mode 1 shows an indeterminate, non-cancelable dialog with an empty title and message;
        // any other value only hides it. An existing dialog is always dismissed first, so repeated
        // shows replace one another rather than stack.
        final int mode = CUtil.StringToInt(evaluateSimple(getItemName(command), getItemVars(command)));

        CUtil.runOnHandlerAndWait(true, handler, new UiTask() {
            public void refresh() {
                if (form.progressDialog != null) {
                    form.progressDialog.dismiss();
                    form.progressDialog = null;
                }
                if (mode == 1) {
                    // This branch builds the dialog by hand so FLAG_NOT_FOCUSABLE can be set
                    // before show, which keeps the dialog window from taking input focus.
                    if (form.stretchY) {
                        form.progressDialog = new ProgressDialog(form);
                        form.progressDialog.setTitle("");
                        form.progressDialog.setMessage("");
                        form.progressDialog.setIndeterminate(true);
                        form.progressDialog.setCancelable(false);
                        form.progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        form.progressDialog.show();
                    } else {
                        form.progressDialog = ProgressDialog.show(form, "", "", true, false);
                    }
                } else {
                    if (form.progressDialog != null) {
                        form.progressDialog.dismiss();
                        form.progressDialog = null;
                    }
                }
            }
        });
    }
    // ---- Functions ------------------------------------------------------------------------------------
    void getBatteryStatus(ScriptCommand command) {
        int plugged, status, level, scale, percent;
        String technology, temperature, voltage;

        // Consumes all 17 tokens but uses only positions 1, 2, 3, 6, 11 and 12 as targets; the
        // skipped reads keep later positions aligned. It never sets or clears the command's error
        // state.
        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        String retStatus1 = t.GetNextToken();
        String retStatus2 = t.GetNextToken();
        String retLevel = t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        String retVoltage = t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        String retTemperature = t.GetNextToken();
        String retTechnology = t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this sticky action just returns the last battery
        // broadcast, without keeping a registration.
        Intent batteryStatus = form.registerReceiver(null, ifilter);
        level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percentage: level 45 with scale 100 gives 45, and level 150 with scale 200 gives
        // 75, truncated toward zero.
        percent = (level * 100) / scale;

        // How are we charging?
        plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Power source code: 1 for AC, 2 for USB, 0 on battery, and -1 for any other source.
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            form.SetTarget(retStatus1, "1", true, false, getItemVars(command));
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            form.SetTarget(retStatus1, "2", true, false, getItemVars(command));
        } else if (plugged == 0) {
            form.SetTarget(retStatus1, "0", true, false, getItemVars(command));
        } else {
            form.SetTarget(retStatus1, "-1", true, false, getItemVars(command));
        }

        // Charge state by battery presence, charging status and charge level.
        if (!batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
            form.SetTarget(retStatus2, "128", true, false, getItemVars(command));
        } else if ((status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) == BatteryManager.BATTERY_STATUS_CHARGING) {
            // Charging codes by level are 7 up to 10%, 6 up to 50% and 5 above that, or 4 when the
            // percent is negative. A battery that is absent reports 128 instead. For example, 30%
            // while charging gives "6".
            if (percent < 0) {
                form.SetTarget(retStatus2, "4", true, false, getItemVars(command));
            } else if (percent <= 10) {
                form.SetTarget(retStatus2, "7", true, false, getItemVars(command));
            } else if (percent <= 50) {
                form.SetTarget(retStatus2, "6", true, false, getItemVars(command));
            } else {
                form.SetTarget(retStatus2, "5", true, false, getItemVars(command));
            }
        } else {
            // Codes when not charging are 3 up to 10%, 2 up to 50% and 1 above that, or -1 when
            // the percent is negative. For example, 30% gives "2".
            if (percent < 0) {
                form.SetTarget(retStatus2, "-1", true, false, getItemVars(command));
            } else if (percent <= 10) {
                form.SetTarget(retStatus2, "3", true, false, getItemVars(command));
            } else if (percent <= 50) {
                form.SetTarget(retStatus2, "2", true, false, getItemVars(command));
            } else {
                form.SetTarget(retStatus2, "1", true, false, getItemVars(command));
            }
        }

        form.SetTarget(retLevel, CUtil.intToString(percent), true, false, getItemVars(command));

        // Voltage and temperature are written as the raw integers from the broadcast, or -1 when
        // the extra is missing.
        voltage = CUtil.intToString(batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
        form.SetTarget(retVoltage, voltage, true, false, getItemVars(command));

        temperature = CUtil.intToString(batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
        form.SetTarget(retTemperature, temperature, true, false, getItemVars(command));

        technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        // A missing technology string is reported as "-1", to match the other missing fields.
        if (technology == null) {
            technology = "-1";
        }
        form.SetTarget(retTechnology, technology, true, true, getItemVars(command));
    }

    void getMemoryUsage(ScriptCommand command) {
        // Consumes seven tokens and uses only the first three: the used percentage, total memory
        // and available memory in bytes. For example, 4000000000 total with 1000000000 available
        // writes 75 for used, with no decimals. It never sets or clears the command's error state.
        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        String retUsedPercent = t.GetNextToken();
        String retTotal = t.GetNextToken();
        String retFree = t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) form.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        form.SetTarget(retUsedPercent, CUtil.DoubleToString(((double) (mi.totalMem - mi.availMem) / (double) mi.totalMem) * 100d,15,0), true, false, getItemVars(command));
        form.SetTarget(retTotal, CUtil.intToString(mi.totalMem), true, false, getItemVars(command));
        form.SetTarget(retFree, CUtil.intToString(mi.availMem), true, false, getItemVars(command));
    }
    // ---- DbHandler ------------------------------------------------------------------------------------
    void beginTransaction(ScriptCommand command) {
        // Evaluates the item name as the connection name and begins a transaction through a fresh
        // DbQuery on remoteDb. Failure sets -105 with the query's last error.
        String connection = evaluateText(getItemName(command), getItemVars(command));

        // Nothing is kept here between begin, commit and rollback; only the connection name links
        // a begin to its later end.
        DbQuery myQuery = new DbQuery(CDadosCarregados.remoteDb);
        if (!myQuery.beginTransaction(connection)) {
            CDadosCarregados.setResult(getItemErrorState(command), -105, "Error in begin transaction!\n" + myQuery.lastError, "1.775", command.commandId);
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
        // Results are freed after both success and failure.
        myQuery.freeResults();
    }

    /**
     * Same pattern as beginTransaction for commit, with failure code -106.
     */
    void commitTransaction(ScriptCommand command) {
        String connection = evaluateText(getItemName(command), getItemVars(command));

        DbQuery myQuery = new DbQuery(CDadosCarregados.remoteDb);
        if (!myQuery.commitTransaction(connection)) {
            CDadosCarregados.setResult(getItemErrorState(command), -106, "Error in commit transaction!\n" + myQuery.lastError, "1.776", command.commandId);
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
        myQuery.freeResults();
    }

    /**
     * Same pattern for rollback, with failure code -107.
     */
    void rollbackTransaction(ScriptCommand command) {
        String connection = evaluateText(getItemName(command), getItemVars(command));

        DbQuery myQuery = new DbQuery(CDadosCarregados.remoteDb);
        if (!myQuery.rollbackTransaction(connection)) {
            CDadosCarregados.setResult(getItemErrorState(command), -107, "Error in rollback transaction!\n" + myQuery.lastError, "1.777", command.commandId);
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
        myQuery.freeResults();
    }
    // ---- Set/Get --------------------------------------------------------------------------------------
    void selectCodeRecord(ScriptCommand command) {
        // Evaluates the item name as the terminal code and stores it under "COD" in the main table
        // of configDb.
        String code = evaluateSimple(getItemName(command), getItemVars(command));

        DbQuery mainDb = new DbQuery(CDadosCarregados.configDb);
        if (!CUtil.saveMainTableValue(mainDb, "COD", code, true)) {
            CDadosCarregados.setResult(getItemErrorState(command), -103, mainDb.lastError, "1.797", command.commandId);
        } else {
            // The in-memory terminal number changes only after the save succeeds, so it stays
            // equal to the stored value.
            CDadosCarregados.terminalNumber = code;
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
        mainDb.freeResults();
    }

    /**
     * Writes the current terminal number to the target named by the item name. An empty name does
     * nothing, and this method never sets or clears the command's error state.
     */
    void showSelectedCode(ScriptCommand command) {
        if (!getItemName(command).equals("")) {
            form.SetTarget(getItemName(command), CDadosCarregados.terminalNumber, true, true, getItemVars(command));
        }
    }
}
