/*
 * Told when a sound starts and when it ends.
 */
package is.leap.android.aui.ui.sound;

public interface PlaybackListener {
    void onSoundEnd();

    void onSoundStart();
}
