/*
 * Runs Android speech recognition for a form dialog in two modes. The first is a blocking one-shot
 * recognizeOnce that polls a shared AtomicInteger until a listener callback or a timeout ends it.
 * The second is continuous dictation, which writes each accepted phrase and its confidence into
 * named form fields and listens again after each result or ending error. One instance is kept in
 * CDadosCarregados.speechRecognition, and recognizer calls are passed to the dialog's UI handler.
 * setLanguage asks the system for its supported recognition languages with an ordered broadcast,
 * and onReceive turns the match into the locale and preference put on later recognition intents.
 * resultState is the wait flag for both recognizeOnce and setLanguage, and while it is non-null,
 * results go to the one-shot path instead of dictation.
 */
package com.milerel.kclientlibv40;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechRecognition extends BroadcastReceiver implements RecognitionListener {

    /**
     * Created lazily on the UI handler and destroyed by release or by recognizeOnce's immediately
     * mode; each in-process start path creates it again when it is null.
     */
    private SpeechRecognizer recognizer = null;

    /**
     * Dictation settings: the form field that receives the text, the form field that receives the
     * confidence, and the minimum confidence on a 0 to 100 scale. They are kept so setLanguage can
     * restart dictation with the same values.
     */
    String targetField = "";
    String targetValue = "";
    double minConfidence = 0;

    /**
     * Last one-shot result, written by handleResults before it sets resultState to 1 and read by
     * recognizeOnce; the confidence is scaled to 0 to 100, with -1 meaning unknown.
     */
    String recognizedText = "";
    double recognizedConfidence = 0;

    /**
     * Non-null only while recognizeOnce or setLanguage is waiting; when it is null, handleResults
     * treats results as dictation.
     */
    private volatile AtomicInteger resultState = null; // 0=waiting, 1=done, -1=language not supported
    /**
     * Set when speech ends or an ending error arrives; onError uses it to decide whether to report
     * a null result and restart dictation.
     */
    private volatile boolean speechEnded = false;

    /**
     * True from startDictation until stopListening; onResults and onError start listening again
     * only while it is set.
     */
    private volatile boolean dictationActive = false;

    /**
     * Null means the device default locale is used; onReceive sets it together with
     * languagePreference, and setLanguage with an empty tag clears both.
     */
    private Locale recognitionLocale = null;
    private String languagePreference = "";
    /**
     * Tag given to setLanguage, read by onReceive when the broadcast answers.
     */
    private String requestedLanguage = "";

    /**
     * Returns an empty string on success or an error text. The recognizer is created on the UI
     * handler with this instance as listener, and the instance is published only after that
     * succeeds, so a failure leaves the global null and a later call can try again.
     */
    public static String initialize(final CMyFormDlg dlg) {
        // Only one instance is kept, in CDadosCarregados.speechRecognition. A second call returns success
        // and leaves the existing recognizer in place.
        if (CDadosCarregados.speechRecognition != null) return "";
        final SpeechRecognition recognition = new SpeechRecognition();
        final StringHolder result = new StringHolder("");
        recognition.recognitionLocale = null; recognition.languagePreference = "";
        try {
            if(!SpeechRecognizer.isRecognitionAvailable(dlg)) return "Speech recognition is not available!";
            CUtil.runOnHandlerAndWait(true, dlg.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    recognition.recognizer = SpeechRecognizer.createSpeechRecognizer(((Context)dlg));
                    recognition.recognizer.setRecognitionListener(recognition);
                }
            });
        } catch(final Exception e){
            return CUtil.exceptionText(e);
        }
        CDadosCarregados.speechRecognition = recognition;
        return result.value;
    }

    /**
     * Destroys the recognizer of the global instance, which may not be this one, and always clears
     * the global; errors from destroy are ignored, and the result is always an empty string.
     */
    public String release() {
        try {
            if (CDadosCarregados.speechRecognition != null) {
                if (CDadosCarregados.speechRecognition.recognizer != null) {
                    CDadosCarregados.speechRecognition.recognizer.destroy();
                    CDadosCarregados.speechRecognition.recognizer = null;
                }
            }
        } catch (Exception e2) { }
        CDadosCarregados.speechRecognition = null;
        return "";
    }

    //****************** SpeechRecognition.recognizeOnce method.

    public String recognizeOnce(final CMyFormDlg dlg, boolean immediately, int timeoutSeconds, double minimumConfidence, final String prompt, final StringHolder pResult, DoubleHolder pConfidence) {
        // Blocks the caller until a result arrives, handleResults reports an error, or the timeout
        // passes. It returns an empty string and fills pResult and pConfidence only for accepted
        // text, and returns an error text otherwise.
        try {
            // Stopping first also clears dictationActive, so the coming result is handled as a
            // one-shot result and not written into the dictation fields.
            stopListening(dlg);
            //
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            if (recognitionLocale == null) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            } else {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, recognitionLocale);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference);
            }
            //
            speechEnded = false;
            // Setting resultState to a non-null value before starting makes handleResults store
            // the next result in recognizedText and set the state to 1.
            resultState = new AtomicInteger(0);
            // In immediately mode the system recognition activity is launched with request code 14
            // instead of the in-process recognizer, and the recognizer is destroyed first.
            if (immediately) {
                CUtil.runOnHandlerAndWait(true, dlg.uiHandler, new Refreshable() {
                    @Override
                    public void refresh() {
                        if (recognizer != null) {
                            recognizer.destroy();
                            recognizer = null;
                        }
                    }
                });
                if (!prompt.equals("")) intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
                dlg.startActivityForResult(intent, 14);
            } else {
                // Each early return clears resultState, so a later stray result is not taken as a
                // pending one-shot request.
                if (!dlg.hasPermission(Manifest.permission.RECORD_AUDIO)) { resultState = null; return "User did not give permission to record audio!"; }
                if (recognizer == null && !SpeechRecognizer.isRecognitionAvailable(dlg)) {
                    resultState = null; return "Speech recognition is not available!";
                }
                CUtil.runOnHandlerAndWait(true, dlg.uiHandler, new Refreshable() {
                    @Override
                    public void refresh() {
                        if (recognizer == null) {
                            recognizer = SpeechRecognizer.createSpeechRecognizer(((Context)dlg));
                            recognizer.setRecognitionListener(SpeechRecognition.this);
                        }
                        recognizer.startListening(intent);
                    }
                });
            }
            //
            if (timeoutSeconds == 0) timeoutSeconds = 5;
            // A timeout of 0 falls back to 5 seconds, so 0 gives 5000 ms. The loop polls every 150
            // ms, so the wait can run past the timeout by up to one poll.
            long timeoutMillis = timeoutSeconds * 1000L;
            long initialMillis = CUtil.uptimeMillis();
            while (true) {
                if (resultState.get() != 0) break;
                if (CUtil.uptimeMillis() - initialMillis > timeoutMillis) {
                    // On timeout, resultState is cleared, so a late result is not taken as a
                    // one-shot result.
                    if (recognizer != null) {
                        CUtil.runOnHandlerAndWait(true, dlg.uiHandler, new Refreshable() {
                            @Override
                            public void refresh() {
                                recognizer.stopListening();
                            }
                        });
                    }
                    resultState = null;
                    return "Timeout, nothing recognized!";
                }
                CUtil.sleepMillis(150);
            }
            // Cleared right after completion, so later callbacks go back to the dictation path.
            resultState = null;
            //
            if (recognizedText.equals("")) return "Nothing recognized!";
            // Zero confidence is treated as unknown (-1), and unknown confidence always passes the
            // minimum check. For example, with minimumConfidence 50, an engine score of 0.42
            // becomes 42 and is rejected, while 0 becomes -1 and is accepted.
            if (recognizedConfidence == 0) recognizedConfidence = -1;
            if (recognizedConfidence >= 0 && recognizedConfidence < minimumConfidence) return "Insufficient confidence!";
            pResult.value = recognizedText; pConfidence.value = recognizedConfidence;
            //
        } catch (Exception e) {
            resultState = null; return CUtil.exceptionText(e);
        }
        return "";
    }

    //******************* SpeechRecognition dictation methods

    public String startDictation(final CMyFormDlg dlg, String fieldName, String confidenceField, double minConf) {
        // Starts continuous dictation: results go to the dictation branch of handleResults, and
        // onResults and onError start listening again until stopListening is called. The target
        // fields are stored before the availability check.
        if (!dlg.hasPermission(Manifest.permission.RECORD_AUDIO)) return "User did not give permission to record audio!";
        targetField = fieldName;
        targetValue = confidenceField;
        minConfidence = minConf;
        try {
            // An existing recognizer skips the availability check; in both cases any running
            // session is stopped before the new intent starts.
            if (recognizer != null || SpeechRecognizer.isRecognitionAvailable(dlg)) {
                stopListening(dlg);
                CUtil.runOnHandlerAndWait(true, dlg.uiHandler, new Refreshable() {
                    @Override
                    public void refresh() {
                        if (recognizer == null) {
                            recognizer = SpeechRecognizer.createSpeechRecognizer(dlg);
                            recognizer.setRecognitionListener(SpeechRecognition.this);
                        }
                        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                        if (recognitionLocale == null) {
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                        } else {
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, recognitionLocale);
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference);
                        }
                        intent.putExtra("android.speech.extra.DICTATION_MODE", true);
                        // Set inside the UI runnable just before startListening, so callbacks from
                        // the new session see dictation as active even though stopListening above
                        // cleared the flag.
                        dictationActive = true;
                        speechEnded = false;
                        recognizer.startListening(intent);
                    }
                });
            } else {
                resultState = null;
                return "Speech recognition is not available!";
            }
        } catch (Exception e) {
            dictationActive = false; return CUtil.exceptionText(e);
        }
        return "";
    }

    /**
     * Clears dictationActive before stopping, so the cancel does not set off the restart logic in
     * onError or onResults. Stop and cancel run on the UI handler, and an error text is returned
     * only if that hand-off throws.
     */
    public String stopListening(final CMyFormDlg dlg) {
        dictationActive = false;
        try {
            if (recognizer != null) {
                CUtil.runOnHandlerAndWait(true, dlg.uiHandler, new Refreshable() {
                    @Override
                    public void refresh() {
                        recognizer.stopListening();
                        recognizer.cancel();
                    }
                });
            }
        } catch (Exception e) {
            return CUtil.exceptionText(e);
        }
        return "";
    }

    //********************** SpeechRecognition language methods

    @Override
    public void onReceive(Context context, Intent intent) {
        // Receives the result of the ordered voice-details broadcast sent by setLanguage. A result
        // code other than OK leaves resultState at 0, so setLanguage ends its wait with its
        // message that supported languages could not be determined.
        if (getResultCode() != Activity.RESULT_OK) return;
        Bundle extras = getResultExtras(true);
        ArrayList<CharSequence> languages = extras.getCharSequenceArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
        // No language list: the waiting caller reports that languages could not be determined
        if (languages == null) return;
        // An exact case-insensitive tag match is tried first; after that, each supported tag is
        // compared by the field CUtil.fieldAtChar returns at index 0 with '-' as the separator.
        String foundTag = "";
        for (CharSequence s : languages) {
            if (s.toString().equalsIgnoreCase(requestedLanguage)) {
                foundTag = s.toString();
                break;
            }
        }
        if (foundTag.equals("")) {
            for (CharSequence s : languages) {
                String s2 = CUtil.fieldAtChar(s.toString(), 0, '-');
                if (s2.equalsIgnoreCase(requestedLanguage)) {
                    foundTag = s.toString();
                    break;
                }
            }
        }
        // The chosen tag must also match an installed Java Locale built as language or
        // language-COUNTRY; if none matches, the result is -1 even though the recognizer listed
        // the tag.
        if (!foundTag.equals("")) {
            // Find the corresponding locale
            for (Locale locale : Locale.getAvailableLocales()) {
                String loc = locale.getLanguage();
                // Builds "lang-COUNTRY" tags. A locale without a country gives just "en".
                if (!locale.getCountry().isEmpty()) loc += "-" + locale.getCountry();
                if (loc.equalsIgnoreCase(foundTag)) {
                    recognitionLocale = locale;
                    languagePreference = foundTag;
                    // resultState may already be null if setLanguage stopped waiting; the locale
                    // is still stored, but no wait is signalled.
                    if (resultState != null) resultState.set(1);
                    return;
                }
            }
        }
        if (resultState != null) resultState.set(-1);
    }

    /**
     * Blocks for up to about 5 seconds (10 polls of 500 ms) waiting for onReceive. The result
     * receiver is passed without a handler, so onReceive runs on the main thread. If this method
     * is called on the main thread, the wait always ends with the "Unable to determine supported
     * languages" result.
     */
    public String setLanguage(CMyFormDlg dlg, String tag) {
        // Running dictation is stopped and restarted afterwards so the new language takes effect.
        // On the two failure outcomes dictation restarts with the old language, and the error text
        // is returned instead of the restart result.
        boolean restart = dictationActive;
        if (restart) stopListening(dlg);
        // An empty tag resets recognition to the device default locale without asking the system.
        if (tag.equals("")) {
            recognitionLocale = null; languagePreference = "";
            if (restart) return startDictation(dlg, targetField, targetValue, minConfidence);
            else return "";
        }
        // resultState is shared with recognizeOnce, so the two must not wait at the same time.
        resultState = new AtomicInteger(0);
        requestedLanguage = tag;
        dlg.sendOrderedBroadcast(RecognizerIntent.getVoiceDetailsIntent(dlg), null, this, null, Activity.RESULT_OK, null, null);
        for (int i = 0; i < 10; i++) {
            if (resultState.get() != 0) break;
            CUtil.sleepMillis(500);
        }
        // Read once and then cleared, so a late broadcast reply cannot signal a wait that has
        // already ended.
        int s = resultState.get();
        resultState = null;
        //
        if (s == 0) { // Not able to determine supported languages on this device.
            if (restart) startDictation(dlg, targetField, targetValue, minConfidence);
            return "Unable to determine supported languages";
        } else if (s == -1) {
            if (restart) startDictation(dlg, targetField, targetValue, minConfidence);
            return "Language not supported!";
        } else {
            if (restart) return startDictation(dlg, targetField, targetValue, minConfidence);
            else return "";
        }
    }

    //***************** SpeechRecognition RecognitionListener events

    public void handleResults(ArrayList<String> results, float[] allConf) {
        // While resultState is non-null, the result is stored for recognizeOnce, and a null list
        // means an error. Otherwise, during dictation, the first phrase and its confidence go into
        // the target form fields. Only element 0 of each array is used, which matches
        // EXTRA_MAX_RESULTS of 1.
        Log.d("KALIPSO", "RecognitionResults");
        //
        if (resultState != null) {
            if (results == null) { // error
                recognizedText = "";
            } else if (results.isEmpty()) {
                recognizedText = "";  // no recognition
            } else {
                recognizedText = results.get(0);
                //
                if (allConf != null) {
                    // Engine scores are multiplied by 100, so 0.873 becomes 87.3. A null or empty
                    // list leaves recognizedConfidence unchanged, and recognizeOnce does not read
                    // it in that case because the text is empty.
                    recognizedConfidence = allConf[0]; recognizedConfidence *= 100;
                } else {
                    recognizedConfidence = -1;
                }
            }
            resultState.set(1); // text recognized
        } else if (dictationActive) {
            if (results == null) return; // error
            if (results.isEmpty()) return; // no recognition
            double recognitionConfidence;
            if (allConf != null) {
                recognitionConfidence = allConf[0];
                recognitionConfidence *= 100;
            } else {
                recognitionConfidence = -1;
            }
            // This is the same acceptance rule as recognizeOnce: 0 becomes -1 and passes, and a
            // known score below minConfidence drops the phrase without any message.
            if (recognitionConfidence == 0) recognitionConfidence = -1;
            if (recognitionConfidence >= 0 && recognitionConfidence < minConfidence) return;
            // The text and confidence are written through CDadosCarregados.formDialog and not
            // through the dialog passed to startDictation, so a form dialog must be loaded while
            // dictation runs.
            CDadosCarregados.formDialog.SetTarget(targetField, results.get(0), true, true, null);
            CDadosCarregados.formDialog.SetTarget(targetValue, CUtil.DoubleToString(recognitionConfidence, 12, 2), true, true, null);
            // For dialogs with hasVersionV2 set, each accepted phrase also starts an asynchronous
            // script action on the form.
            if (CDadosCarregados.formDialog.hasVersionV2) {
                ScriptCommands commands = new ScriptCommands(CDadosCarregados.formDialog.uiHandler, CDadosCarregados.formDialog);
                commands.busy = false;
                commands.runActionAsync(CDadosCarregados.formDialog.formId,
                        -2, "V_(2)");
            }
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d("KALIPSO", "onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d("KALIPSO", "onBeginningOfSpeech");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Log.d("KALIPSO", "onRmsChanged");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.d("KALIPSO", "onBufferReceived");
    }

    @Override
    public void onEndOfSpeech() {
        Log.d("KALIPSO", "onEndOfSpeech");
        // Lets onError tell a session that ended after speech from one that is still in progress.
        speechEnded = true;
    }

    @Override
    public void onError(int error) {
        // During dictation, audio, permission, network and server errors are only logged and
        // return early, so these errors cause no restart. Client and busy errors leave speechEnded
        // as onEndOfSpeech set it, so they end a one-shot wait or restart dictation only if speech
        // had already ended.
        String errorMessage;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "Audio recording error";
                if (dictationActive) {
                    Log.d("KALIPSO", "onErrorR:" + errorMessage);
                    return;
                }
                speechEnded = true;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorMessage = "Client side error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMessage = "Insufficient permissions";
                if (dictationActive) {
                    Log.d("KALIPSO", "onErrorR:" + errorMessage);
                    return;
                }
                speechEnded = true;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage = "Network error";
                if (dictationActive) {
                    Log.d("KALIPSO", "onErrorR:" + errorMessage);
                    return;
                }
                speechEnded = true;
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage = "Network timeout";
                speechEnded = true;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "No match";
                speechEnded = true;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMessage = "RecognitionService busy";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMessage = "error from server";
                if (dictationActive) {
                    Log.d("KALIPSO", "onErrorR:" + errorMessage);
                    return;
                }
                speechEnded = true;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "No speech input";
                speechEnded = true;
                break;
            default:
                errorMessage = "Didn't understand, please try again.";
                speechEnded = true;
                break;
        }
        Log.d("KALIPSO", "onError:" + errorMessage);
        //
        if (speechEnded) { // null result supplied by onError returns control back to kalipso immediately
            if (resultState != null) {
                // handleResults with a null list sets empty text and state 1, so recognizeOnce
                // returns "Nothing recognized!" at once instead of waiting for the timeout.
                handleResults((ArrayList<String>) null, (float[]) null);
            }
        }
        //
        if (dictationActive && speechEnded) {
            // After an ending error during dictation, the session is stopped and cancelled and
            // then started again 100 ms later on the form dialog's UI handler.
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            if (recognitionLocale == null) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            } else {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, recognitionLocale);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference);
            }
            intent.putExtra("android.speech.extra.DICTATION_MODE", true);
            speechEnded = false;
            recognizer.stopListening();
            recognizer.cancel();
            speechEnded = false;
            // Restart listening after a short delay
            CDadosCarregados.formDialog.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the delay ends, so a stopListening or release within
                    // those 100 ms prevents the restart.
                    if (dictationActive && recognizer != null) recognizer.startListening(intent);
                }
            }, 100);
        }
    }

    @Override
    public void onResults(Bundle results) {
        Log.d("KALIPSO", "onResults");
        // Results are handled before the restart, so the dictation fields are filled for the
        // phrase just spoken; during dictation the next session starts at once on the same
        // recognizer.
        ArrayList<String> theList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        handleResults(theList, results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES));
        if (dictationActive) {
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            if (recognitionLocale == null) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            } else {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, recognitionLocale);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference);
            }
            intent.putExtra("android.speech.extra.DICTATION_MODE", true);
            speechEnded = false;
            recognizer.startListening(intent);
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.d("KALIPSO", "onEvent:" + CUtil.intToString(eventType));
    }

}
