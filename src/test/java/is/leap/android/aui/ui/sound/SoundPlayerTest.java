/*
 * Checks how SoundPlayer chooses between TextToSpeech and playing a downloaded file, and that its
 * PlaybackListener hears matching start and end calls. Robolectric shadows stand in for the
 * platform: a temporary file is registered with ShadowMediaPlayer, English is marked available to
 * the engine, and the engine's init callback is fired by hand after the player has created it.
 * Each play is followed by a looper idle so playback finishes before events is checked.
 */
package is.leap.android.aui.ui.sound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import is.leap.android.aui.AuiEnvironment;
import is.leap.android.core.data.model.SoundInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    private final List<String> events = new ArrayList<>();

    /**
     * Every sound gets the same file path and the text "Tap here", so only the tts flag and the
     * language passed to play decide between speech and file.
     */
    private SoundInfo sound(String name, boolean tts, String file) {
        SoundInfo info = new SoundInfo("/s/" + name, name, "Tap here", tts);
        info.setFileUriPath(file);
        return info;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void speaksWhenTheSoundAsksForTtsAndPlaysTheFileOtherwise() throws Exception {
        AuiEnvironment.getInstance().init(RuntimeEnvironment.getApplication());
        File file = File.createTempFile("leap", ".mp3");
        // MediaInfo takes a duration of 200 ms and no preparation delay, so one second of idle
        // lets each file play to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);

        SoundPlayer player = new SoundPlayer(new PlaybackListener() {
            @Override public void onSoundStart() { events.add("start"); }
            @Override public void onSoundEnd() { events.add("end"); }
        });
        // The engine looked up is the one created while building the player, so the player must be
        // constructed before this line and before onInit is fired.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        player.play(sound("one", true, file.getPath()), "en");
        idle();
        assertEquals("Tap here", shadowOf(tts).getLastSpokenText());
        assertEquals("[start, end]", events.toString());

        // no TTS asked, or a language the engine lacks: the downloaded file plays
        shadowOf(tts).clearLastSpokenText();
        player.play(sound("two", false, file.getPath()), "en");
        idle();
        player.play(sound("three", true, file.getPath()), "xx");
        idle();
        assertEquals(null, shadowOf(tts).getLastSpokenText());
        assertEquals("[start, end, start, end, start, end]", events.toString());

        // a file still playing stops when a spoken sound comes: its end is never reached
        events.clear();
        player.play(sound("four", false, file.getPath()), "en");
        // idle with no duration runs only what is due now, so the file has started but its 200 ms
        // have not passed when the spoken sound arrives.
        shadowOf(Looper.getMainLooper()).idle();
        player.play(sound("five", true, file.getPath()), "en");
        idle();
        // The start of file four, then the start and end of spoken sound five; file four adds no
        // end.
        assertEquals("[start, start, end]", events.toString());
    }
}
