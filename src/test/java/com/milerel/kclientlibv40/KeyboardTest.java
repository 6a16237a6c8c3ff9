/*
 * The tests open the form with its change handler in place, tap the edit field and check that the
 * form starts a keyboard activity for result with request code 18. Each test then builds that
 * keyboard from the started intent, edits its widget, presses a button and passes the keyboard's
 * result back to the form. Field settings are changed in MFPGD before open(), and waiting for
 * "Changed" on CTRL(1) shows the result was applied.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pt.soldenix.SmartScan.R;

/**
 * The on-screen keyboards of the edit field CTRL(2) of the SAMPLE project's first page, with
 * PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY set; the field's change (X6) writes "Changed" on the label
 * CTRL(1).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest extends DeviceForm {
	@Before
	public void preventAutomaticKeyboard() {
		// what KClientDlg reads from PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY = 1
		CDadosCarregados.usesBluetooth = true;
		// Attaches the X6 handler to CTRL(2) so an accepted value writes "Changed" into CTRL(1).
		onEvent(2, "X6", "CTRL(1)", "Changed");
	}

	@After
	public void allowAutomaticKeyboard() {
		// The flag is static, so resetting it stops it leaking into later tests in the same JVM.
		CDadosCarregados.usesBluetooth = false;
	}

	/** Clicks the edit field; returns the keyboard it started. */
	ShadowActivity.IntentForResult click(CMyFormDlg form) {
		View edit = controlView(form, 2);
		long now = SystemClock.uptimeMillis();
		edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		edit.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// Idling past the double-tap timeout lets any tap handling delayed by that timeout run
		// before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(18, asked.requestCode);
		return asked;
	}

	/** Presses the keyboard's button and hands its result to the form. */
	void press(CMyFormDlg form, ShadowActivity.IntentForResult asked, Activity keyboard, int button) {
		keyboard.findViewById(button).performClick();
		// This passes the keyboard's own result code and intent back as the system would, so a
		// cancel reaches the form too.
		shadowOf(form).receiveResult(asked.intent, shadowOf(keyboard).getResultCode(), shadowOf(keyboard).getResultIntent());
	}

	@Test
	public void textFieldTakesTheTextOfOkAndKeepsItsOwnOnCancel() {
		// The default 'Old' and maximum length 8 are what the keyboard receives as its text and
		// maxLength.
		sql("UPDATE MFPGD SET PGDDFV = 'Old', PGDMXL = 8 WHERE PGDIDJ = 1 AND PGDIDC = 2");
		CMyFormDlg form = open();
		ShadowActivity.IntentForResult asked = click(form);
		CTeclAlNum keyboard = Robolectric.buildActivity(CTeclAlNum.class, asked.intent).setup().get();
		assertEquals("Old", keyboard.editText.getText().toString());
		assertEquals(8, keyboard.maxLength);
		keyboard.editText.setText("Lost");
		press(form, asked, keyboard, R.id.CTeclAlNum_btnCancel);
		assertEquals("Old", view(form, 2).getText().toString());

		asked = click(form);
		keyboard = Robolectric.buildActivity(CTeclAlNum.class, asked.intent).setup().get();
		keyboard.editText.setText("New");
		press(form, asked, keyboard, R.id.CTeclAlNum_btnOK);
		waitForText(form, 1, "Changed");
		assertEquals("New", form.controls2.findControl(2).getValue());
	}

	@Test
	public void numberFieldTakesTheValueWithItsDecimals() {
		sql("UPDATE MFPGD SET PGDIPT = 2, PGDDEC = '2', PGDANE = 1, PGDDFV = '5' WHERE PGDIDJ = 1 AND PGDIDC = 2");
		CMyFormDlg form = open();
		ShadowActivity.IntentForResult asked = click(form);
		CTeclNum keyboard = Robolectric.buildActivity(CTeclNum.class, asked.intent).setup().get();
		assertEquals("5", keyboard.inputEdit.getText().toString());
		keyboard.inputEdit.setText("-1.5");
		press(form, asked, keyboard, R.id.CTeclNum_btnOK);
		waitForText(form, 1, "Changed");
		// With PGDDEC 2, the typed -1.5 is shown with two decimals.
		assertEquals("-1.50", view(form, 2).getText().toString());
	}

	@Test
	public void dateFieldTakesThePickedDateInItsMask() {
		sql("UPDATE MFPGD SET PGDIPT = 3, PGDMSK = 'DD/MM/YYYY', PGDDFV = '20240131' WHERE PGDIDJ = 1 AND PGDIDC = 2");
		CMyFormDlg form = open();
		ShadowActivity.IntentForResult asked = click(form);
		CTeclDateTime keyboard = Robolectric.buildActivity(CTeclDateTime.class, asked.intent).setup().get();
		// A date field (PGDIPT 3) gets a keyboard with no time picker.
		assertNull(keyboard.timePicker);
		assertEquals(31, keyboard.datePicker.getDayOfMonth());
		// DatePicker months start at zero, so 2 is March: 5 March 2024 shows as 05/03/2024 in the
		// mask and is stored as 20240305.
		keyboard.datePicker.updateDate(2024, 2, 5);
		press(form, asked, keyboard, R.id.CTeclDateTime_btnOK);
		waitForText(form, 1, "Changed");
		assertEquals("05/03/2024", view(form, 2).getText().toString());
		assertEquals("20240305", form.controls2.findControl(2).getValue());
	}
}
