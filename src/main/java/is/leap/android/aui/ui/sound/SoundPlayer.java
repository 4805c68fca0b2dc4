/*
 * Plays a SoundInfo by text-to-speech or from a file, without replaying the last sound. lastKey
 * holds the name of the last sound started; both playFile and speakText skip a name equal to it,
 * so a name plays once until clearLastKey. play stops a sound already playing unless it has that
 * same name, attaches the one PlaybackListener to both players, then uses speech when enabled, the
 * text is non-empty and the locale is supported, and the file otherwise.
 */
package is.leap.android.aui.ui.sound;

import is.leap.android.aui.AuiLogger;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.StringUtils;

public class SoundPlayer {
    private final PlaybackListener callbacks;
    /**
     * Set before playback starts and not reset by stop, so stop followed by play of the same name
     * stays silent.
     */
    private String lastKey;
    private final MediaPlayerWrapper mediaPlayer = new MediaPlayerWrapper();
    private final TtsPlayer ttsPlayer = new TtsPlayer();

    public SoundPlayer(PlaybackListener playbackListener) {
        this.callbacks = playbackListener;
    }

    private void playFile(String name, String path) {
        if (StringUtils.isNullOrEmpty(path)) return;
        // E.g. lastKey "intro" and name "intro" returns without playing.
        boolean alreadyPlayed = lastKey != null && lastKey.equals(name);
        if (alreadyPlayed) return;
        lastKey = name;
        mediaPlayer.play(path);
    }

    private boolean canSpeak(SoundInfo soundInfo, String locale) {
        // Failing any of the three falls back to the file path; if that path is also empty,
        // nothing plays.
        return soundInfo.isTTSEnabled
                && !StringUtils.isNullOrEmpty(soundInfo.text)
                && ttsPlayer.isLanguageSupported(locale);
    }

    /**
     * True while either player sounds, whichever of the two the item uses.
     */
    private boolean isPlaying(SoundInfo soundInfo) {
        return ttsPlayer.isPlaying() || mediaPlayer.isPlaying();
    }

    private void speakText(String name, String text) {
        if (StringUtils.isNullOrEmpty(text)) return;
        boolean alreadyPlayed = lastKey != null && lastKey.equals(name);
        if (alreadyPlayed) return;
        lastKey = name;
        ttsPlayer.speak(text);
    }

    private void attachCallbacks() {
        // Reattached on every play call, before either player starts.
        mediaPlayer.setListener(callbacks);
        ttsPlayer.setListener(callbacks);
    }
    
    public void clearLastKey() {
        this.lastKey = null;
    }
    
    public void play(SoundInfo item, String locale) {
        if (item == null) return;
        AuiLogger.d("play() executed for : " + item.toString());
        if (isPlaying(item)) {
            // The same name keeps playing undisturbed; a different one stops both players first.
            if (item.name.equals(lastKey)) return;
            stop();
        }
        attachCallbacks();
        if (canSpeak(item, locale)) {
            speakText(item.name, item.text);
        } else {
            playFile(item.name, item.fileUriPath);
        }
    }

    public void stop() {
        mediaPlayer.stop();
        ttsPlayer.stop();
    }
}
