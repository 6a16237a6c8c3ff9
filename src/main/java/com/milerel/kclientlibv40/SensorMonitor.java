/*
 * Registers this object with the Android sensor service for up to ten hardware sensors, plus a
 * broadcast receiver for activity recognition results, and copies each reading into named targets
 * of a form before queuing that form's action. Each sensor start method first stops its own
 * sensor, then stores the target names, fetches the shared SensorManager if needed, and registers
 * with the period converted from milliseconds to microseconds. Each start method returns an empty
 * string on success and an error text otherwise. onSensorChanged tells sensors apart by comparing
 * event.sensor with the stored Sensor fields, so when a stop method nulls its field, that branch
 * receives no further events. Accelerometer and gyroscope can average samples over the period, and
 * those two plus the magnetometer and orientation can throttle output by comparing microsecond
 * timestamps.
 */
package com.milerel.kclientlibv40;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

/**
 * Deprecation warnings are suppressed because the class uses Sensor.TYPE_ORIENTATION. The one
 * instance is the listener for every sensor it registers, so all per-sensor state lives in the
 * field groups below.
 */
@SuppressWarnings("deprecation")
public class SensorMonitor implements SensorEventListener {
	/**
	 * Kinds in the order toSensorKind numbers them, from 1 for Accelerometer to 11 for Pedometer,
	 * with UNDEFINED for anything else.
	 */
	public enum SensorKind {
		UNDEFINED,
		Accelerometer,
		Gyroscope,
		Magnetic,
		Orientation,
		Proximity,
		AmbientTemperature,
		Light,
		AtmosphericPressure,
		RelativeHumidity,
		Activity,
		Pedometer,
	}

	/**
	 * Maps the number through a chain of equality tests: 7 gives Light, while 0, 12 or a negative
	 * value give UNDEFINED. The same numbers appear in the form keys used in this class, A_(1) for
	 * the accelerometer up to A_(11) for the pedometer.
	 */
	public static SensorKind toSensorKind(int kind) {
		if (kind == 1)
			return SensorKind.Accelerometer;
		else if (kind == 2)
			return SensorKind.Gyroscope;
		else if (kind == 3)
			return SensorKind.Magnetic;
		else if (kind == 4)
			return SensorKind.Orientation;
		else if (kind == 5)
			return SensorKind.Proximity;
		else if (kind == 6)
			return SensorKind.AmbientTemperature;
		else if (kind == 7)
			return SensorKind.Light;
		else if (kind == 8)
			return SensorKind.AtmosphericPressure;
		else if (kind == 9)
			return SensorKind.RelativeHumidity;
		else if (kind == 10)
			return SensorKind.Activity;
		else if (kind == 11)
			return SensorKind.Pedometer;
		else
			return SensorKind.UNDEFINED;
	}

	// Accelerometer -----------------------------------------------
	private SensorManager sensorManager = null;
	/**
	 * Non-null only between a successful start and the next stop, and matched by reference against
	 * event.sensor in onSensorChanged.
	 */
	private android.hardware.Sensor accelerometer = null;
	/**
	 * Holds microseconds once start runs (period milliseconds times 1000) and is compared against
	 * microsecond timestamps when throttling. The initial 3 is replaced on every start.
	 */
	private int accelPeriod = 3;
	/**
	 * Form targets for the raw X, Y and Z readings; the Dx to Dz targets receive each reading
	 * minus the filtered gravity estimate.
	 */
	private String accelXTarget = null;
	private String accelYTarget = null;
	private String accelZTarget = null;
	private String accelDxTarget = null;
	private String accelDyTarget = null;
	private String accelDzTarget = null;
	/**
	 * Low-pass gravity estimate per axis, zeroed on each start, so early Dx to Dz outputs stay
	 * close to the raw readings until the filter settles.
	 */
	private double[] gravity = null;
	/**
	 * Weight kept from the previous gravity estimate on each sample; with 0.8, each new reading
	 * contributes 20 percent.
	 */
	private double filterAlpha = 0.8;
	private boolean accelAveraging = false;
	/**
	 * Microsecond timestamp of the last emitted sample, reset to 0 by start and only moved when a
	 * sample is written.
	 */
	private long accelLastEmit = 0L;
	/**
	 * Running sums since the last emission; they are divided by accelSampleCount when averaged
	 * values are written.
	 */
	private double accelSumX = 0;
	private double accelSumY = 0;
	private double accelSumZ = 0;
	private double accelSumDx = 0;
	private double accelSumDy = 0;
	private double accelSumDz = 0;
	/**
	 * Number of samples in the sums. A value of 0 makes the next sample overwrite the sums instead
	 * of adding to them, which opens a new window without a separate clear.
	 */
	private double accelSampleCount = 0;
	/**
	 * Timestamp of the previous sample, or -1 right after start, which selects the half-period
	 * test for the first sample.
	 */
	private long accelLastTime;
	/**
	 * Stops any earlier registration first, so a restart replaces the old settings. The targets
	 * and alpha are assigned before the try, so they change even when the sensor turns out to be
	 * missing. Returns an empty string on success, a fixed message if the manager or sensor is
	 * unavailable, or the exception text.
	 */
	public String startAccelerometer(Context ctx, int period, boolean averaging, double alpha, String xTarget, String yTarget, String zTarget, String dxTarget, String dyTarget, String dzTarget) {
		stopAccelerometer();
		accelXTarget = xTarget;
		accelYTarget = yTarget;
		accelZTarget = zTarget;
		accelDxTarget = dxTarget;
		accelDyTarget = dyTarget;
		accelDzTarget = dzTarget;
		filterAlpha = alpha;
		try {
			// The manager is fetched once and then shared by every sensor start method, so the
			// first one to run supplies it from its Context.
			if (sensorManager == null)
				sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null)
				return "Unable to access sensor manager!";
			accelerometer = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
			if (accelerometer == null)
				return "Unable to access accelerometer sensor or no accelerometer sensor present!";
			// period is in milliseconds and registerListener takes microseconds, so 50 becomes
			// 50000; the same value bounds the throttle later.
			accelPeriod = period * 1000;
			accelAveraging = averaging;
			// These resets make the first sample after start take the half-period test and open a
			// fresh averaging window.
			accelLastEmit = 0;
			accelLastTime = -1;
			accelSampleCount = 0;
			gravity = new double[3];
			gravity[0] = 0;
			gravity[1] = 0;
			gravity[2] = 0;
			// Registration comes after all the state that onSensorChanged reads has been reset.
			sensorManager.registerListener(this, accelerometer, accelPeriod);
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	/**
	 * Returns an empty string when nothing is registered, so calling it before any start, or twice
	 * in a row, does nothing.
	 */
	public String stopAccelerometer() {
		try {
			if (sensorManager == null)
				return "";
			if (accelerometer == null)
				return "";
	        sensorManager.unregisterListener(this, accelerometer);
	        // Clearing the field makes the reference test in onSensorChanged fail for late events
	        // and lets the next stop return early.
	        accelerometer = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}

	// Gyroscope ---------------------------------------------------
	private android.hardware.Sensor gyroscope = null;
	/**
	 * Microsecond period, set the same way as the accelerometer's.
	 */
	private int gyroPeriod = 3;
	private String gyroXTarget = null;
	private String gyroYTarget = null;
	private String gyroZTarget = null;
	/**
	 * When true, readings are summed and one average per period is written; when false, every
	 * event is written.
	 */
	private boolean gyroAveraging = false;
	private long gyroLastEmit = 0L;
	private double gyroSumX = 0;
	private double gyroSumY = 0;
	private double gyroSumZ = 0;
	/**
	 * Count of summed samples; 0 starts a new window, as it does for the accelerometer.
	 */
	private double gyroSampleCount = 0;
	private long gyroLastTime;
	/**
	 * Follows the startAccelerometer sequence without a gravity filter: stop, store targets, get
	 * the manager and sensor, reset timing and window state, then register.
	 */
	public String startGyroscope(Context ctx, int period, boolean averaging, String xTarget, String yTarget, String zTarget) {
		stopGyroscope();
		gyroXTarget = xTarget;
		gyroYTarget = yTarget;
		gyroZTarget = zTarget;
		try {
			if (sensorManager == null)
				sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null)
				return "Unable to access sensor manager!";
			gyroscope = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE);
			if (gyroscope == null)
				return "Unable to access gyroscope sensor or no gyroscope sensor present!";
			gyroPeriod = period * 1000;
			gyroAveraging = averaging;
			gyroLastEmit = 0;
			gyroLastTime = -1;
			gyroSampleCount = 0;
			sensorManager.registerListener(this, gyroscope, gyroPeriod);
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	/**
	 * Unregisters and nulls the gyroscope field, and returns an empty string when it was not
	 * started.
	 */
	public String stopGyroscope() {
		try {
			if (sensorManager == null)
				return "";
			if (gyroscope == null)
				return "";
	        sensorManager.unregisterListener(this, gyroscope);
	        gyroscope = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}

	// Magnetic ----------------------------------------------------
	private android.hardware.Sensor magnetometer = null;
	private int magPeriod = 3;
	private String magXTarget = null;
	private String magYTarget = null;
	private String magZTarget = null;
	/**
	 * When true, events are dropped by the same timestamp test that averaging uses, but each
	 * emitted event writes only its own reading.
	 */
	private boolean magThrottle = false;
	private long magLastEmit = 0L;
	private long magLastTime;
	/**
	 * Same sequence as startGyroscope, with a throttle flag in place of averaging.
	 */
	public String startMagnetometer(Context ctx, int period, boolean throttle, String xTarget, String yTarget, String zTarget) {
		stopMagnetometer();
		magXTarget = xTarget;
		magYTarget = yTarget;
		magZTarget = zTarget;
		try {
			if (sensorManager == null)
				sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null)
				return "Unable to access sensor manager!";
			magnetometer = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
			if (magnetometer == null)
				return "Unable to access magnetic field sensor or no magnetic field sensor present!";
			magPeriod = period * 1000;
			magThrottle = throttle;
			magLastEmit = 0;
			magLastTime = -1;
			sensorManager.registerListener(this, magnetometer, magPeriod);
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	public String stopMagnetometer() {
		try {
			if (sensorManager == null)
				return "";
			if (magnetometer == null)
				return "";
	        sensorManager.unregisterListener(this, magnetometer);
	        magnetometer = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}

	// Orientation -------------------------------------------------
	private android.hardware.Sensor orientation = null;
	private int orientationPeriod = 3;
	/**
	 * Targets are declared and passed in Y, Z, X order; onSensorChanged writes values[1] to Y,
	 * values[2] to Z and values[0] to X.
	 */
	private String orientationYTarget = null;
	private String orientationZTarget = null;
	private String orientationXTarget = null;
	private boolean orientationThrottle = false;
	private long orientationLastEmit = 0L;
	private long orientationLastTime;
	/**
	 * Registers the default TYPE_ORIENTATION sensor with the same throttle setup as the
	 * magnetometer.
	 */
	public String startOrientation(Context ctx, int period, boolean throttle, String yTarget, String zTarget, String xTarget) {
		stopOrientation();
		orientationYTarget = yTarget;
		orientationZTarget = zTarget;
		orientationXTarget = xTarget;
		try {
			if (sensorManager == null)
				sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null)
				return "Unable to access sensor manager!";
			orientation = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ORIENTATION);
			if (orientation == null)
				return "Unable to access orientation field sensor or no orientation field sensor present!";
			orientationPeriod = period * 1000;
			orientationThrottle = throttle;
			orientationLastEmit = 0;
			orientationLastTime = -1;
			sensorManager.registerListener(this, orientation, orientationPeriod);
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	public String stopOrientation() {
		try {
			if (sensorManager == null)
				return "";
			if (orientation == null)
				return "";
	        sensorManager.unregisterListener(this, orientation);
	        orientation = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}

	// Proximity ---------------------------------------------------
	private android.hardware.Sensor proximity = null;
	private int proximityPeriod = 3;
	private String proximityTarget = null;
	/**
	 * This sensor has no throttling or averaging: every event is written, and the period is only
	 * passed to registerListener.
	 */
	public String startProximity(Context ctx, int period, String target) {
		stopProximity();
		proximityTarget = target;
		try {
			if (sensorManager == null)
				sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null)
				return "Unable to access sensor manager!";
			proximity = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
			if (proximity == null)
				return "Unable to access proximity sensor or no proximity sensor present!";
			proximityPeriod = period * 1000;
			sensorManager.registerListener(this, proximity, proximityPeriod);
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	public String stopProximity() {
		try {
			if (sensorManager == null)
				return "";
			if (proximity == null)
				return "";
	        sensorManager.unregisterListener(this, proximity);
	        proximity = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}

	// Ambient Temperature -----------------------------------------
	private android.hardware.Sensor ambientTemperature = null;
	private int ambientTemperaturePeriod = 3;
	private String ambientTemperatureTarget = null;
	/**
	 * Same pattern as startProximity, for TYPE_AMBIENT_TEMPERATURE.
	 */
	public String startAmbientTemperature(Context ctx, int period, String target) {
		stopAmbientTemperature();
		ambientTemperatureTarget = target;
		try {
			if (sensorManager == null)
				sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null)
				return "Unable to access sensor manager!";
			ambientTemperature = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE);
			if (ambientTemperature == null)
				return "Unable to access ambient temperature sensor or no ambient temperature sensor present!";
			ambientTemperaturePeriod = period * 1000;
			sensorManager.registerListener(this, ambientTemperature, ambientTemperaturePeriod);
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	public String stopAmbientTemperature() {
		try {
			if (sensorManager == null)
				return "";
			if (ambientTemperature == null)
				return "";
	        sensorManager.unregisterListener(this, ambientTemperature);
	        ambientTemperature = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}

	// Light -------------------------------------------------------
	private android.hardware.Sensor light = null;
	private int lightPeriod = 3;
	private String lightTarget = null;
	/**
	 * Same pattern as startProximity, for TYPE_LIGHT.
	 */
	public String startLight(Context ctx, int period, String target) {
		stopLight();
		lightTarget = target;
		try {
			if (sensorManager == null)
				sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null)
				return "Unable to access sensor manager!";
			light = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT);
			if (light == null)
				return "Unable to access light sensor or no light sensor present!";
			lightPeriod = period * 1000;
			sensorManager.registerListener(this, light, lightPeriod);
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	public String stopLight() {
		try {
			if (sensorManager == null)
				return "";
			if (light == null)
				return "";
	        sensorManager.unregisterListener(this, light);
	        light = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}

	// Atmospheric Pressure ----------------------------------------
	private android.hardware.Sensor atmosphericPressure = null;
	private int atmosphericPressurePeriod = 3;
	private String atmosphericPressureTarget = null;
	/**
	 * Same pattern as startProximity, for TYPE_PRESSURE.
	 */
	public String startAtmosphericPressure(Context ctx, int period, String target) {
		stopAtmosphericPressure();
		atmosphericPressureTarget = target;
		try {
			if (sensorManager == null)
				sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null)
				return "Unable to access sensor manager!";
			atmosphericPressure = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PRESSURE);
			if (atmosphericPressure == null)
				return "Unable to access atmospheric pressure sensor or no atmospheric pressure sensor present!";
			atmosphericPressurePeriod = period * 1000;
			sensorManager.registerListener(this, atmosphericPressure, atmosphericPressurePeriod);
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	public String stopAtmosphericPressure() {
		try {
			if (sensorManager == null)
				return "";
			if (atmosphericPressure == null)
				return "";
	        sensorManager.unregisterListener(this, atmosphericPressure);
	        atmosphericPressure = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}

	// Relative Humidity -------------------------------------------
	private android.hardware.Sensor relativeHumidity = null;
	private int relativeHumidityPeriod = 3;
	private String relativeHumidityTarget = null;
	/**
	 * Same pattern as startProximity, for TYPE_RELATIVE_HUMIDITY.
	 */
	public String startRelativeHumidity(Context ctx, int period, String target) {
		stopRelativeHumidity();
		relativeHumidityTarget = target;
		try {
			if (sensorManager == null)
				sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null)
				return "Unable to access sensor manager!";
			relativeHumidity = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY);
			if (relativeHumidity == null)
				return "Unable to access relative humidity sensor or no relative humidity sensor present!";
			relativeHumidityPeriod = period * 1000;
			sensorManager.registerListener(this, relativeHumidity, relativeHumidityPeriod);
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	public String stopRelativeHumidity() {
		try {
			if (sensorManager == null)
				return "";
			if (relativeHumidity == null)
				return "";
	        sensorManager.unregisterListener(this, relativeHumidity);
	        relativeHumidity = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	private android.hardware.Sensor spareSensor = null;

	// Activity ----------------------------------------------------
	private int activityInterval = 1000;
	private String activityTypeTarget = null;
	private String activityConfidenceTarget = null;
	/**
	 * Guards the unregister in stop, because unregistering a receiver that is not registered
	 * throws IllegalArgumentException.
	 */
	private boolean activityRegistered = false;
	/**
	 * Kept so that stop can pass the same PendingIntent when it removes the request.
	 */
	PendingIntent activityIntent = null;
	/**
	 * Turns each matching broadcast into a type code and a confidence for the form found by key
	 * A_(10), then runs that form's action.
	 */
	private final BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The form is looked up here but only checked after the loop, so a missing form still
			// costs the scan.
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(10)");
            ActivityRecognitionResult result = ActivityRecognitionResult.b(intent);
            // When the intent carries no result, nothing is written and no action runs.
            if (result == null)
            	return;
            List<DetectedActivity> detectedActivities = result.a();
            // likely starts at -1, so any entry whose b() value is 0 or more and whose a() value
            // is not 2 replaces it; strict greater-than keeps the first of equal entries. If the
            // list is empty or every entry has a() equal to 2, best stays 0 and likely stays -1.
            int likely = -1;
            int best = 0;
            for (DetectedActivity activity : detectedActivities) {
            	if (activity.b() > likely) {
	            	if (activity.a() != 2) {
		            	likely = activity.b();
		            	best = activity.a();
	            	}
            	}
        	}
			if (dlg == null)
	            return;
            // map the detected activity type code to the form value
            String txt = "0";
            // For example, best 3 gives "1" and best 7 gives "4"; an unlisted code such as 4
            // leaves "0", and the no-match case from the loop gives "6".
            if (best == 0)
            	txt = "6";
            else if (best == 1)
            	txt = "7";
            else if (best == 8)
            	txt = "5";
            else if (best == 3)
            	txt = "1";
            else if (best == 5)
            	txt = "3";
            else if (best == 7)
            	txt = "4";
            // Type and confidence are both written before the action runs; the confidence is the
            // winning b() value converted to text.
            dlg.SetTarget(activityTypeTarget, txt, true, false, null);
        	dlg.SetTarget(activityConfidenceTarget, CUtil.intToString(likely), true, false, null);
    		// The same key that found the form is passed to the action call, as in every
    		// onSensorChanged branch.
    		CommandSender cs = new CommandSender(new Handler(), dlg);
    		cs.runActionAsync(dlg.formId, -2, "A_(10)");
		}
	};
	/**
	 * Stops any previous request and receiver first, then connects location services through
	 * CDadosCarregados and returns an error text if no client results. Returns an empty string on
	 * success and the exception text on failure.
	 */
	public String startActivityRecognition(Context ctx, int period, String typeTarget, String confidenceTarget) {
		stopActivityRecognition();
		activityTypeTarget = typeTarget;
		activityConfidenceTarget = confidenceTarget;
		try {
			CDadosCarregados.connectLocationServices(ctx);
			if (CDadosCarregados.googleApiClient == null)
				return "Unable to access activity API!";
			// The action string is built from the package name and used for both the PendingIntent
			// and the IntentFilter, so broadcasts sent through the intent match the receiver.
			String action = ctx.getPackageName() + ".ACTIVITY_RECOGNITION";
			activityIntent = PendingIntent.getBroadcast(ctx, 13, new Intent(action), 0);
			activityInterval = period;
			com.google.android.gms.location.a_2.b.a(CDadosCarregados.googleApiClient, activityInterval, activityIntent);
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			// The receiver is registered on CDadosCarregados.formDialog rather than ctx, and
			// stopActivityRecognition unregisters it from that same object.
			CDadosCarregados.formDialog.registerReceiver(activityReceiver, filter);
			// Set only after registerReceiver returns, so if registration fails the flag stays
			// false and stop skips the unregister.
			activityRegistered = true;
			return "";
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
	}
	/**
	 * Unregisters the receiver only if start got that far. Then, if both the PendingIntent and the
	 * client exist, it makes the removal call with that intent. activityIntent is cleared unless
	 * an exception occurs first.
	 */
	public String stopActivityRecognition() {
		try {
			if (activityRegistered) {
				CDadosCarregados.formDialog.unregisterReceiver(activityReceiver);
				activityRegistered = false;
			}
			if (activityIntent != null)
				if (CDadosCarregados.googleApiClient != null)
					com.google.android.gms.location.a_2.b.a(CDadosCarregados.googleApiClient, activityIntent);
			activityIntent = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}

	// Pedometer ---------------------------------------------------
	private android.hardware.Sensor pedometer = null;
	private int pedometerPeriod = 3;
	private String pedometerTarget = null;
	/**
	 * The SDK check returns before stopPedometer runs or any field changes; TYPE_STEP_COUNTER was
	 * added in API level 19.
	 */
	public String startPedometer(Context ctx, int period, String target) {
		if (Build.VERSION.SDK_INT < 19)
			return "Unable to access pedometer sensor or no pedometer sensor present!";
		stopPedometer();
		pedometerTarget = target;
		try {
			if (sensorManager == null)
				sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null)
				return "Unable to access sensor manager!";
			pedometer = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_COUNTER);
			if (pedometer == null)
				return "Unable to access pedometer sensor or no pedometer sensor present!";
			pedometerPeriod = period * 1000;
			sensorManager.registerListener(this, pedometer, pedometerPeriod);
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}
	public String stopPedometer() {
		try {
			if (sensorManager == null)
				return "";
			if (pedometer == null)
				return "";
	        sensorManager.unregisterListener(this, pedometer);
	        pedometer = null;
		}
		catch (Exception ex) {
			return CUtil.exceptionText(ex);
		}
		return "";
	}

	/**
	 * Required by SensorEventListener; accuracy changes are ignored for every sensor.
	 */
	@Override
	public final void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
	}
	
	/**
	 * Only the first branch whose stored Sensor equals event.sensor runs. Each branch finds its
	 * form by key, writes the formatted readings into the stored targets and queues the form's
	 * action with the same key. When the form is missing, the reading is dropped, and the
	 * averaging sensors also reset their window.
	 */
	@Override
	public final void onSensorChanged(SensorEvent event) {
		// This matches the period fields, which hold milliseconds times 1000; for example,
		// 5000000000 ns becomes 5000000 µs.
		long sampleSystemTime = event.timestamp / 1000; // nanoseconds to microseconds
		if (event.sensor == accelerometer) {
			// The exponential low-pass filter runs on every accelerometer event, whether averaging
			// or not. With alpha 0.8, a gravity estimate of 0 and a reading of 9.8, the estimate
			// becomes 1.96, then 3.528 after a second equal reading.
			final double alpha = filterAlpha;
			gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
			gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
			gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
			if (accelAveraging) {
				// A zero count opens a new window by overwriting the sums, so no clearing is
				// needed after an emission.
				if (accelSampleCount == 0) {
					accelSumX = event.values[0];
					accelSumY = event.values[1];
					accelSumZ = event.values[2];
					accelSumDx = event.values[0] - gravity[0];
					accelSumDy = event.values[1] - gravity[1];
					accelSumDz = event.values[2] - gravity[2];
					accelSampleCount = 1;
				}
				else {
					accelSumX += event.values[0];
					accelSumY += event.values[1];
					accelSumZ += event.values[2];
					accelSumDx += event.values[0] - gravity[0];
					accelSumDy += event.values[1] - gravity[1];
					accelSumDz += event.values[2] - gravity[2];
					accelSampleCount += 1;
				}
				// The previous timestamp is read and replaced before either test, so accelLastTime
				// follows every sample, skipped or not.
				long previousTime = accelLastTime;
				if (previousTime == -1) {
					accelLastTime = sampleSystemTime;
					// First sample since start: it is emitted only if at least half a period has
					// passed since accelLastEmit, which start set to 0.
					if (sampleSystemTime-accelLastEmit < accelPeriod / 2)
						return;
				}
				else {
					accelLastTime = sampleSystemTime;
					// Emits once the time since the last emission plus the latest gap between
					// samples reaches the period. With a period of 100000, a last emission at 0
					// and the previous sample at 60000, a sample at 80000 gives 80000 + 20000 =
					// 100000 and emits, while one at 70000 gives 80000 and returns.
					if (sampleSystemTime-accelLastEmit + sampleSystemTime-previousTime < accelPeriod)
						return;
				}
				// Only emitted samples move the emission mark.
				accelLastEmit = sampleSystemTime;
			}
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(1)");
			// Without the form, the window is discarded so the next sample starts a new one, even
			// though the emission mark has already moved.
			if (dlg == null) {
				accelSampleCount = 0;
				return;
			}
			if (accelAveraging) {
				// Each average is a sum divided by the count; the count is at least 1 here because
				// this event was just added.
				dlg.SetTarget(accelXTarget, CUtil.DoubleToString(accelSumX / accelSampleCount, 12, 3), true, false, null);
				dlg.SetTarget(accelYTarget, CUtil.DoubleToString(accelSumY / accelSampleCount, 12, 3), true, false, null);
				dlg.SetTarget(accelZTarget, CUtil.DoubleToString(accelSumZ / accelSampleCount, 12, 3), true, false, null);
				dlg.SetTarget(this.accelDxTarget, CUtil.DoubleToString(accelSumDx / accelSampleCount, 12, 3), true, false, null);
				dlg.SetTarget(this.accelDyTarget, CUtil.DoubleToString(accelSumDy / accelSampleCount, 12, 3), true, false, null);
				dlg.SetTarget(this.accelDzTarget, CUtil.DoubleToString(accelSumDz / accelSampleCount, 12, 3), true, false, null);
				// Reset after writing so the next event opens a new window.
				accelSampleCount = 0;
			}
			else {
				// Without averaging, every event is written, and Dx to Dz are still taken against
				// the filtered gravity.
				dlg.SetTarget(accelXTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
				dlg.SetTarget(accelYTarget, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
				dlg.SetTarget(accelZTarget, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
				dlg.SetTarget(this.accelDxTarget, CUtil.DoubleToString(event.values[0] - gravity[0], 12, 3), true, false, null);
				dlg.SetTarget(this.accelDyTarget, CUtil.DoubleToString(event.values[1] - gravity[1], 12, 3), true, false, null);
				dlg.SetTarget(this.accelDzTarget, CUtil.DoubleToString(event.values[2] - gravity[2], 12, 3), true, false, null);
			}
			// new Handler() binds to the looper of the thread delivering this callback; the action
			// is queued with the same key that found the form.
			CommandSender cs = new CommandSender(new Handler(), dlg);
			cs.runActionAsync(dlg.formId, -2, "A_(1)");
		}
		else if (event.sensor == gyroscope) {
			// Same windowing and throttle as the accelerometer, without a gravity filter.
			if (gyroAveraging) {
				if (gyroSampleCount == 0) {
					gyroSumX = event.values[0];
					gyroSumY = event.values[1];
					gyroSumZ = event.values[2];
					gyroSampleCount = 1;
				}
				else {
					gyroSumX += event.values[0];
					gyroSumY += event.values[1];
					gyroSumZ += event.values[2];
					gyroSampleCount += 1;
				}
				long previousTime = gyroLastTime;
				if (previousTime == -1) {
					gyroLastTime = sampleSystemTime;
					if (sampleSystemTime-gyroLastEmit < gyroPeriod / 2)
						return;
				}
				else {
					gyroLastTime = sampleSystemTime;
					if (sampleSystemTime-gyroLastEmit + sampleSystemTime-previousTime < gyroPeriod)
						return;
				}
				gyroLastEmit = sampleSystemTime;
			}
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(2)");
			// A missing form discards the current window, so the next sample starts a fresh sum.
			if (dlg == null) {
				gyroSampleCount = 0;
				return;
			}
			if (gyroAveraging) {
				dlg.SetTarget(gyroXTarget, CUtil.DoubleToString(gyroSumX / gyroSampleCount, 12, 3), true, false, null);
				dlg.SetTarget(gyroYTarget, CUtil.DoubleToString(gyroSumY / gyroSampleCount, 12, 3), true, false, null);
				dlg.SetTarget(gyroZTarget, CUtil.DoubleToString(gyroSumZ / gyroSampleCount, 12, 3), true, false, null);
				gyroSampleCount = 0;
			}
			else {
				dlg.SetTarget(gyroXTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
				dlg.SetTarget(gyroYTarget, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
				dlg.SetTarget(gyroZTarget, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
			}
			CommandSender cs = new CommandSender(new Handler(), dlg);
			cs.runActionAsync(dlg.formId, -2, "A_(2)");
		}
		else if (event.sensor == magnetometer) {
			// Same throttle test as the accelerometer, but nothing accumulates: skipped readings
			// are lost, and only the emitted event's values are written.
			if (magThrottle) {
				long previousTime = magLastTime;
				if (previousTime == -1) {
					magLastTime = sampleSystemTime;
					if (sampleSystemTime-magLastEmit < magPeriod / 2)
						return;
				}
				else {
					magLastTime = sampleSystemTime;
					if (sampleSystemTime-magLastEmit + sampleSystemTime-previousTime < magPeriod)
						return;
				}
				magLastEmit = sampleSystemTime;
			}
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(3)");
			if (dlg == null)
				return;
			dlg.SetTarget(magXTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			dlg.SetTarget(magYTarget, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
			dlg.SetTarget(magZTarget, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
			CommandSender cs = new CommandSender(new Handler(), dlg);
			cs.runActionAsync(dlg.formId, -2, "A_(3)");
		}
		else if (event.sensor == orientation) {
			if (orientationThrottle) {
				long previousTime = orientationLastTime;
				if (previousTime == -1) {
					orientationLastTime = sampleSystemTime;
					if (sampleSystemTime-orientationLastEmit < orientationPeriod / 2)
						return;
				}
				else {
					orientationLastTime = sampleSystemTime;
					if (sampleSystemTime-orientationLastEmit + sampleSystemTime-previousTime < orientationPeriod)
						return;
				}
				orientationLastEmit = sampleSystemTime;
			}
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(4)");
			if (dlg == null)
				return;
			// values[1] goes to the Y target, values[2] to Z and values[0] to X, matching the
			// parameter names of startOrientation.
			dlg.SetTarget(orientationYTarget, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
			dlg.SetTarget(orientationZTarget, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
			dlg.SetTarget(orientationXTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			CommandSender cs = new CommandSender(new Handler(), dlg);
			cs.runActionAsync(dlg.formId, -2, "A_(4)");
		}
		else if (event.sensor == proximity) {
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(5)");
			if (dlg == null)
				return;
			// The reading is multiplied by 1000 before formatting, so 5 becomes 5000.
			dlg.SetTarget(proximityTarget, CUtil.DoubleToString(event.values[0] * 1e3, 12, 3), true, false, null);
			CommandSender cs = new CommandSender(new Handler(), dlg);
			cs.runActionAsync(dlg.formId, -2, "A_(5)");
		}
		else if (event.sensor == ambientTemperature) {
			// This branch, and the light, pressure, humidity and pedometer branches, each write
			// values[0] unscaled on every event, without throttling.
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(6)");
			if (dlg == null)
				return;
			dlg.SetTarget(ambientTemperatureTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			CommandSender cs = new CommandSender(new Handler(), dlg);
			cs.runActionAsync(dlg.formId, -2, "A_(6)");
		}
		else if (event.sensor == light) {
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(7)");
			if (dlg == null)
				return;
			dlg.SetTarget(lightTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			CommandSender cs = new CommandSender(new Handler(), dlg);
			cs.runActionAsync(dlg.formId, -2, "A_(7)");
		}
		else if (event.sensor == atmosphericPressure) {
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(8)");
			if (dlg == null)
				return;
			dlg.SetTarget(atmosphericPressureTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			CommandSender cs = new CommandSender(new Handler(), dlg);
			cs.runActionAsync(dlg.formId, -2, "A_(8)");
		}
		else if (event.sensor == relativeHumidity) {
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(9)");
			if (dlg == null)
				return;
			dlg.SetTarget(relativeHumidityTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			CommandSender cs = new CommandSender(new Handler(), dlg);
			cs.runActionAsync(dlg.formId, -2, "A_(9)");
		}
		else if (event.sensor == pedometer) {
			CMyFormDlg dlg = CMyFormDlg.findFormByKey("A_(11)");
			if (dlg == null)
				return;
			dlg.SetTarget(pedometerTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			CommandSender cs = new CommandSender(new Handler(), dlg);
			cs.runActionAsync(dlg.formId, -2, "A_(11)");
		}
	}
}
