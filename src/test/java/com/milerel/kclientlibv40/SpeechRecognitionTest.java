/*
 * Gives the app a recognition service to find, then points button 3's action at the recognize
 * command. The test clicks the button and waits until listening starts. It then delivers one
 * result through Robolectric's shadow recognizer and checks that the phrase and its confidence
 * reach controls 2 and 1.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * A button recognizes one phrase: what the recognizer hears, with its confidence, reaches the
 * targets.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest extends DeviceForm {
	// FormRunner's number of recognizeSpeech
	static final int RECOGNIZE = 223;

	@Test
	public void recognizedPhraseReachesTheTargets() {
		// The microphone permission is already held when the button is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.serviceInfo = new ServiceInfo();
		recognizer.serviceInfo.packageName = "com.example.speech";
		recognizer.serviceInfo.name = "com.example.speech.Recognizer";
		// Robolectric's package manager resolves nothing by default, so this registers a service
		// answering RecognitionService.SERVICE_INTERFACE, the intent a SpeechRecognizer's
		// availability is looked up by.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
		// Removes every action of control 3 on form 1, so only the row inserted below runs on the
		// click.
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		// in the background, 10 s, 50 %, no prompt, the text into CTRL(2), its confidence into CTRL(1)
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + RECOGNIZE
				+ ", '0|10|50|\"\"|CTRL(2)|CTRL(1)', 1, 105)");
		// Cleared here and released at the end, so a recognizer from an earlier test is not
		// reused.
		CDadosCarregados.speechRecognition = null;
		CMyFormDlg form = open();
		view(form, 3).performClick();
		// Recognition runs in the background, so results can only be delivered once the recognizer
		// exists and its last intent shows listening has started.
		waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
				&& shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("two boxes")));
		heard.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.9f });
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		waitForText(form, 2, "two boxes");
		// Control 1 first shows "Sample project"; the 0.9 score arrives as 90, and the 1e-3 delta
		// accepts 90 and 90.00 alike.
		waitFor(() -> !view(form, 1).getText().toString().equals("Sample project"));
		assertEquals(90.0, Double.parseDouble(view(form, 1).getText().toString().trim()), 1e-3);
		CDadosCarregados.speechRecognition.release();
	}
}
