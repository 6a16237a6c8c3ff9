/*
 * Wraps one Android TextToSpeech engine, published in CDadosCarregados.speechSynthesizer, and
 * makes its asynchronous use blocking for the caller. initialize creates the engine on the
 * dialog's UI handler and waits on a lock until the init callback has chosen a language. speak and
 * synthesizeToFile then poll isSpeaking, so utterances do not overlap. Language selection uses
 * installed voices on API 21 and later and locale availability checks before that, and both try an
 * exact language-COUNTRY match before a language-only one. Most methods return an empty string on
 * success and error text on failure.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps one TextToSpeech engine, stored in CDadosCarregados.speechSynthesizer. The methods block the
 * calling thread while waiting for the engine.
 */
public class SpeechSynthesizer {

    /**
     * Null before initialize has run and after release.
     */
    TextToSpeech tts = null;
    public String lastText = "";
    public boolean waitAfterSpeak;
    public boolean waitAfterSynthesize;

    //********************** SpeechSynthesizer.initialize method

    public static String initialize(final CMyFormDlg dlg, final Context context) {
        // Returns an empty string on success or an error text. An engine whose init status is
        // ERROR is still stored as the global instance, and the error text is returned.
        if (CDadosCarregados.speechSynthesizer != null) return "";
        final SpeechSynthesizer synth = new SpeechSynthesizer();
        final StringHolder result = new StringHolder("");
        try {
            final Object lock = new Object();
            // The ready flag and lock let this thread wait for onInit. wait(1000) is bounded and
            // ready is checked again after each wait, so a notify sent before this thread starts
            // waiting is not lost. There is no overall timeout: the loop ends only when onInit
            // runs.
            final AtomicBoolean ready = new AtomicBoolean(false);
            CUtil.runOnHandlerAndWait(true, dlg.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    synth.tts = new TextToSpeech(((Context)context),
                            new TextToSpeech.OnInitListener() {
                                @Override
                                public void onInit(int status) {
                                    try {
                                        if (status != TextToSpeech.ERROR) {
                                            // getDefaultVoice exists from API 21 on; if it returns
                                            // null or setLanguage throws, the catch falls back to
                                            // the device default locale.
                                            if (Build.VERSION.SDK_INT >= 21) {
                                                synth.tts.setLanguage(synth.tts.getDefaultVoice().getLocale());
                                            } else {
                                                synth.tts.setLanguage(Locale.getDefault());
                                            }
                                        } else {
                                            result.value = "TTS initialization error!";
                                        }
                                    } catch(Exception e) {
                                        try {
                                            synth.tts.setLanguage(Locale.getDefault());
                                        } catch(Exception e2) {
                                            result.value = CUtil.exceptionText(e2);
                                        }
                                    }
                                    // Set before notify and in every outcome, so the waiting loop
                                    // ends once onInit has been called.
                                    ready.set(true);
                                    synchronized (lock) {
                                        lock.notify();
                                    }
                                }
                            });
                }
            });
            while (true) {
                if (ready.get()) break;
                synchronized (lock) {
                    try {
                        lock.wait(1000);
                    } catch(InterruptedException ie) { }
                }
            }
        } catch(final Exception e) {
            return CUtil.exceptionText(e);
        }
        CDadosCarregados.speechSynthesizer = synth;
        return result.value;
    }

    //********************** SpeechSynthesizer.release method

    public String release() {
        // The global is cleared first, so even if stop or shutdown throws, a later initialize
        // creates a new engine.
        CDadosCarregados.speechSynthesizer = null;
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            tts = null;
        } catch(Exception e) {
            return CUtil.exceptionText(e);
        }
        return "";
    }

    //********************* SpeechSynthesizer.speak and synthesizeToFile methods

    public void waitWhileSpeaking() {
        // Polls every 100 ms until the engine reports that it is not speaking.
        while (true) {
            if (!tts.isSpeaking()) break;
            CUtil.sleepMillis(100);
        }
    }

    public String speak(String text, boolean waitWhileSpeaking, boolean waitAfterSynthesizing) {
        lastText = text; waitAfterSpeak = waitWhileSpeaking; waitAfterSynthesize = waitAfterSynthesizing;
        try {
            // Waiting first lets the previous utterance finish before QUEUE_FLUSH would discard
            // it; with waitWhileSpeaking false, the call returns as soon as the text is queued.
            waitWhileSpeaking();
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            if (waitWhileSpeaking) waitWhileSpeaking();
        } catch(Exception e) {
            return CUtil.exceptionText(e);
        }
        return "";
    }

    public String synthesizeToFile(String text, String path) {
        try {
            waitWhileSpeaking();
            // Waits for any current speech before writing the synthesized text to path, using an
            // empty parameter map.
            tts.synthesizeToFile(text, new HashMap<String, String>(), path);
            waitWhileSpeaking();
        } catch(Exception e) {
            return CUtil.exceptionText(e);
        }
        return "";
    }

    /**
     * Errors are ignored, and the result is always an empty string; setSpeechRate below follows
     * the same pattern.
     */
    public String stopSpeaking() {
        try {
            tts.stop();
        } catch(Exception e) { }
        return "";
    }

    public String setSpeechRate(double rate) {
        try {
            tts.setSpeechRate((float)rate);
        } catch(Exception e) { }
        return "";
    }

    public String setVolume(Context context, int volumePercent) {
        // Sets the media stream volume as a percentage of its maximum, truncated toward zero: 50
        // percent of a maximum of 15 gives 7.5, which sets 7. Flag 0 shows no volume UI, and
        // errors are ignored.
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamType = AudioManager.STREAM_MUSIC;
            int streamMaxVolume = audio.getStreamMaxVolume(streamType);
            double streamVolumeExact = (double) volumePercent * (double) streamMaxVolume / 100;
            int streamVolume = (int) streamVolumeExact;
            audio.setStreamVolume(streamType, streamVolume, 0);
        } catch (Exception e) { }
        return "";
    }

    //***************** selectLanguage method

    public String selectLanguage(String languageTag, int requiredQuality) {
        // Before API 21, matching is done by Locale and isLanguageAvailable; from API 21 on, it is
        // done by installed voices.
        if (Build.VERSION.SDK_INT < 21) {
            //**********
            if (languageTag.equals("")) {
                try {
                    tts.setLanguage(Locale.getDefault());
                } catch(Exception e) {
                    return CUtil.exceptionText(e);
                }
                return "";
            }
            //
            try {
                Locale[] locales = Locale.getAvailableLocales();
                for (Locale locale : locales) {
                    String loc = locale.getLanguage();
                    if (locale.getCountry() != null) loc += "-" + locale.getCountry();
                    if (loc.equalsIgnoreCase(languageTag)) {
                        // An exact tag match must be available at country level or better; the
                        // language-only pass below also accepts LANG_AVAILABLE.
                        if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                                tts.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                            tts.setLanguage(locale);
                            return "";
                        }
                    }
                }
                // The language-only pass compares the field CUtil.fieldAtChar returns at index 0
                // with '-' against each locale's language, and takes the first available locale in
                // getAvailableLocales order.
                String lowerTag = CUtil.fieldAtChar(languageTag, 0, '-');
                for (Locale locale : locales) {
                    if (locale.getLanguage().equalsIgnoreCase(lowerTag)) {
                        if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE ||
                                tts.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                                tts.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                            tts.setLanguage(locale);
                            return "";
                        }
                    }
                }
                return "Language not available!";
            } catch(Exception e) {
                return CUtil.exceptionText(e);
            }
            //***********
        } else {

            // An empty tag restores the engine's default voice and its locale, and falls back to
            // the device locale if that fails; only a failure of the fallback is reported.
            if (languageTag.equals("")) {
                try {
                    tts.setVoice(tts.getDefaultVoice());
                    tts.setLanguage(tts.getDefaultVoice().getLocale());
                    return "";
                } catch (Exception e) {
                    try {
                        tts.setLanguage(Locale.getDefault());
                    } catch (Exception e2) {
                        return CUtil.exceptionText(e2);
                    }
                }
                return "";
            } else {
                try {
                    Set<Voice> voices = tts.getVoices();
                    // Voices are matched by locale, first exactly on language-COUNTRY and then on
                    // language alone. The first match in the set's iteration order is used, and
                    // both the voice and its locale are applied.
                    for (Voice voice : voices) {
                        String loc = voice.getLocale().getLanguage();
                        if (voice.getLocale().getCountry() != null) loc += "-" + voice.getLocale().getCountry();
                        if (loc.equalsIgnoreCase(languageTag)) {
                            tts.setVoice(voice);
                            tts.setLanguage(voice.getLocale());
                            return "";
                        }
                    }
                    String lowerTag = CUtil.fieldAtChar(languageTag, 0, '-');
                    for (Voice voice : voices) {
                        if (voice.getLocale().getLanguage().equalsIgnoreCase(lowerTag)) {
                            tts.setVoice(voice);
                            tts.setLanguage(voice.getLocale());
                            return "";
                        }
                    }
                    return "Language not available!";
                } catch(Exception e) {
                    return CUtil.exceptionText(e);
                }
            }
        }
    }

}
