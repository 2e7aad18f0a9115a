/*
 * Turns media-button pause and play presses into MainActivity's pauseMediaPlay and playMediaPlay.
 * Only the instance that MainActivity registers knows the activity; one that the system builds
 * from the manifest has none and lets the press pass.
 */
package com.melrevio.HearingAid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    MainActivity mainActivity = null;

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (mainActivity == null || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            mainActivity.pauseMediaPlay();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
            mainActivity.playMediaPlay();
        }
    }
}
