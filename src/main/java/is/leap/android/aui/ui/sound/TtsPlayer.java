/*
 * Wraps one TextToSpeech engine whose constructor starts it and registers progress callbacks.
 * Those callbacks arrive off the main thread and are posted to it by report, where the playing
 * flag and the listener are updated. ready becomes true only after the engine reports a successful
 * init. isLanguageSupported both checks and sets the speaking language, so calling it before speak
 * chooses the voice.
 */
package is.leap.android.aui.ui.sound;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import is.leap.android.aui.AuiEnvironment;

import java.util.Locale;

/**
 * Speaks text with the platform's text-to-speech engine and reports start and end on the main
 * thread. Nothing is supported until the engine has finished its asynchronous start.
 */
public class TtsPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextToSpeech tts;
    private boolean ready;
    private boolean playing;
    private PlaybackListener listener;

    public TtsPlayer() {
        tts = new TextToSpeech(AuiEnvironment.getInstance().getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Any status other than SUCCESS leaves ready false, so every later
                // isLanguageSupported call answers false.
                ready = status == TextToSpeech.SUCCESS;
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                report(true);
            }

            @Override
            public void onDone(String utteranceId) {
                report(false);
            }

            @Override
            public void onError(String utteranceId) {
                report(false);
            }
        });
    }

    private void report(final boolean started) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Written only on the main thread, so isPlaying reflects the last start or end
                // already delivered to the listener.
                playing = started;
                if (listener == null) return;
                if (started) {
                    listener.onSoundStart();
                } else {
                    listener.onSoundEnd();
                }
            }
        });
    }

    /**
     * Also selects the language for the next speak when the engine has it.
     */
    public boolean isLanguageSupported(String locale) {
        if (!ready || locale == null) {
            return false;
        }
        Locale language = Locale.forLanguageTag(locale);
        // isLanguageAvailable returns LANG_AVAILABLE or a higher value when the language exists,
        // with or without its country or variant, and negative values when it is missing or
        // unsupported; for example, "en-US" on an engine with English gives at least
        // LANG_AVAILABLE.
        if (tts.isLanguageAvailable(language) < TextToSpeech.LANG_AVAILABLE) {
            return false;
        }
        tts.setLanguage(language);
        return true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void speak(String text) {
        // QUEUE_FLUSH drops whatever is being spoken or queued, and the id is derived from the
        // text, so the same text always gets the same utterance id.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "leap_" + text.hashCode());
    }

    public void stop() {
        // Cleared at once rather than waiting for a posted end report.
        playing = false;
        tts.stop();
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }
}
