/*
 * Plays a sound file through a fresh MediaPlayer per call, reporting start once asynchronous
 * preparation finishes and end on completion or error. play releases the previous player through
 * stop before creating the next one. release clears the player field only when it still refers to
 * the player being released, so isPlaying and stop act on the latest player.
 */
package is.leap.android.aui.ui.sound;

import android.media.MediaPlayer;

import is.leap.android.aui.AuiLogger;

import java.io.IOException;

/**
 * Plays one downloaded sound file at a time and reports its start and end.
 */
public class MediaPlayerWrapper {
    private MediaPlayer player;
    private PlaybackListener listener;

    /**
     * Stops any sound still playing, then prepares the file and starts it once ready.
     */
    public void play(String filePath) {
        // Releasing the previous player first keeps a single sound at a time.
        stop();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (listener != null) listener.onSoundStart();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release(mp);
                if (listener != null) listener.onSoundEnd();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                release(mp);
                if (listener != null) listener.onSoundEnd();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onSoundEnd is reported once.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            AuiLogger.d("sound not playable: " + filePath);
            // A file that cannot be opened is released, and no onSoundStart or onSoundEnd is
            // reported for it.
            release(mediaPlayer);
        }
    }

    private void release(MediaPlayer mp) {
        mp.release();
        if (player == mp) player = null;
    }

    public boolean isPlaying() {
        // Stays false while the file is still preparing, since the player only starts in
        // onPrepared.
        return player != null && player.isPlaying();
    }

    public void stop() {
        if (player != null) {
            release(player);
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }
}
