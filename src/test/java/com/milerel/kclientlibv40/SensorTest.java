/*
 * Drives the sensor command through Robolectric shadows. A click on CTRL(3) runs the SENSOR row,
 * and a page event row (ACTIDC -2) writes a label when a reading arrives. Both tests wait for the
 * click's asynchronous setup before sending data, then read the targets back. At the end each test
 * stops the monitor left in CDadosCarregados.sensorMonitor.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.a_2;

/**
 * A button starts the accelerometer; each reading then reaches its target and the page's A_(1)
 * event runs. Likewise the activity recognition and A_(10).
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest extends DeviceForm {
	// FormRunner's number of startSensor
	static final int SENSOR = 220;

	@Test
	public void accelerometerReadingReachesTheTargetAndTheEvent() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added to the shadow manager before the click so startSensor can find an
		// accelerometer.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(accelerometer);
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		// accelerometer, every 100 ms, each reading, filter 0.8, x into CTRL(2)
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + SENSOR
				+ ", '1|100|0|0.8|CTRL(2)', 1, 100)");
		sql("UPDATE MFPAG SET PAGEVN = 'A_(1)' WHERE PAGIDJ = 1");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, -2, 'A_(1)', " + SET_TARGET
				+ ", 'CTRL(1)|1|\"Moved\"', 1, 101)");
		// Cleared so that after the click it holds this test's monitor, which is stopped at the
		// end.
		CDadosCarregados.sensorMonitor = null;
		CMyFormDlg form = open();
		view(form, 3).performClick();
		// An event sent before the listener registers would reach no one.
		waitFor(() -> !shadowOf(manager).getListeners().isEmpty());
		// The timestamp is in nanoseconds, so this is one second.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1.5f, 2.5f, 9.75f })
				.setTimestamp(1000000000L).build());
		waitForText(form, 1, "Moved");
		// The assertion expects the first reading's x, 1.5, unchanged even with the 0.8 filter.
		assertEquals(1.5, Double.parseDouble(view(form, 2).getText().toString().trim()), 1e-6);
		CDadosCarregados.sensorMonitor.stopAccelerometer();
	}

	@Test
	public void activityResultReachesTheTargetsAndTheEvent() throws PendingIntent.CanceledException {
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		// activity, every 1000 ms, its type into CTRL(2) and its confidence into CTRL(1)
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + SENSOR
				+ ", '10|1000|0|0|CTRL(2)|CTRL(1)', 1, 100)");
		sql("UPDATE MFPAG SET PAGEVN = 'A_(10)' WHERE PAGIDJ = 1");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, -2, 'A_(10)', " + SET_TARGET
				+ ", 'LVAR(1)|1|\"Moved\"', 1, 101)");
		CDadosCarregados.sensorMonitor = null;
		// Cleared so the wait below only succeeds once this click has set a new intent.
		a_2.b.intent = null;
		final CMyFormDlg form = open();
		view(form, 3).performClick();
		waitFor(() -> a_2.b.intent != null);
		// walking (7) the likeliest; the form's code of walking is 4
		a_2.b.intent.send(form, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_TYPES, new int[] { 3, 7 })
				.putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCES, new int[] { 15, 80 }));
		// The event row's value shows up in form.labels[1] once the A_(10) event has run.
		waitFor(() -> "Moved".equals(form.labels[1]));
		assertEquals("4", view(form, 2).getText().toString().trim());
		// CTRL(1) receives 80, the confidence of the likeliest activity.
		assertEquals("80", view(form, 1).getText().toString().trim());
		CDadosCarregados.sensorMonitor.stopActivityRecognition();
	}
}
