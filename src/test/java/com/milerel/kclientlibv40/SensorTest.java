package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * A button starts the accelerometer; each reading then reaches its target and the page's A_(1)
 * event runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest extends DeviceForm {
	// FormRunner's number of startSensor
	static final int SENSOR = 220;

	@Test
	public void accelerometerReadingReachesTheTargetAndTheEvent() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(accelerometer);
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		// accelerometer, every 100 ms, each reading, filter 0.8, x into CTRL(2)
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + SENSOR
				+ ", '1|100|0|0.8|CTRL(2)', 1, 100)");
		sql("UPDATE MFPAG SET PAGEVN = 'A_(1)' WHERE PAGIDJ = 1");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, -2, 'A_(1)', " + SET_TARGET
				+ ", 'CTRL(1)|1|\"Moved\"', 1, 101)");
		CDadosCarregados.mainTask = null;
		CMyFormDlg form = open();
		view(form, 3).performClick();
		waitFor(() -> !shadowOf(manager).getListeners().isEmpty());
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1.5f, 2.5f, 9.75f })
				.setTimestamp(1000000000L).build());
		waitForText(form, 1, "Moved");
		assertEquals(1.5, Double.parseDouble(view(form, 2).getText().toString().trim()), 1e-6);
		CDadosCarregados.mainTask.stopAccelerometer();
	}
}
