package com.milerel.kclientlibv40;

import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The speak command of a button: once the speech engine reports ready (Robolectric's engine never
 * does by itself, so the test calls its init listener, as the engine would), the message is spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest extends DeviceForm {
	// FormRunner's number of saveDataWithTone (speak a message or save it to a file)
	static final int SPEAK = 199;

	@Test
	public void buttonSpeaksItsMessage() {
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		// message, mode 1 (speak), no beep, no tone, no file
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + SPEAK
				+ ", '\"Order saved\"|1|0|0|\"\"', 1, 93)");
		CDadosCarregados.speechSynthesizer = null;
		CMyFormDlg form = open();
		view(form, 3).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowTextToSpeech.getLastTextToSpeechInstance() != null;
			}
		});
		final TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Order saved".equals(shadowOf(engine).getLastSpokenText());
			}
		});
		CDadosCarregados.speechSynthesizer.release();
	}
}
