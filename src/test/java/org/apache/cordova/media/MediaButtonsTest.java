/*
 * Checks that media-button pause and play presses, broadcast to a running MainActivity, pause and
 * resume the audio that the Media plugin started for the web layer.
 */
package org.apache.cordova.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.melrevio.HearingAid.Host;
import com.melrevio.HearingAid.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonsTest {

    static void press(MainActivity activity, int keyCode) {
        // Sends only a key-down event, the one action MediaButtonIntentReceiver acts on; Host.idle
        // then runs the main looper so the broadcast is delivered before the caller asserts.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        Host.idle();
    }

    @Test
    public void pauseAndPlayButtonsDriveTheAudioThatTheWebLayerStarted() throws Exception {
        // Registers the file with ShadowMediaPlayer, with a length of 60000 ms and no preparation
        // delay, so that startPlayingAudio can open and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioHandler media = (AudioHandler) Host.plugin(activity, "Media");
        Host.call(media, "startPlayingAudio", "[\"song\",\"/sdcard/song.mp3\"]");
        // The player is playing right after the call, so the presses below are what change its
        // state.
        assertTrue(media.player.isPlaying());

        press(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(media.player.isPlaying());
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(media.player.isPlaying());
    }
}
