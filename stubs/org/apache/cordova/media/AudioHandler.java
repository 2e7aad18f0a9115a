/*
 * Stand-in for the app's build of the Cordova Media plugin, whose AudioHandler keeps playingId
 * and playingFile (npm's cordova-plugin-media has neither). It plays one file at a time with
 * android.media.MediaPlayer and, on initialising, hands itself to MainActivity.regAudioHandler.
 */
package org.apache.cordova.media;

import android.media.MediaPlayer;

import com.melrevio.HearingAid.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class AudioHandler extends CordovaPlugin {
    private static final String TAG = "AudioHandler";

    public String playingId;
    public String playingFile;
    MediaPlayer player;

    @Override
    protected void pluginInitialize() {
        ((MainActivity) cordova.getActivity()).regAudioHandler(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("startPlayingAudio")) {
            startPlayingAudio(args.getString(0), args.getString(1));
        } else if (action.equals("pausePlayingAudio")) {
            pausePlayingAudio(args.getString(0));
        } else {
            return false;
        }
        callbackContext.success();
        return true;
    }

    /**
     * Resumes the player when the id and file are the ones playing, else starts the file anew.
     */
    public void startPlayingAudio(String id, String file) {
        try {
            if (player == null || !id.equals(playingId) || !file.equals(playingFile)) {
                MediaPlayer next = new MediaPlayer();
                next.setDataSource(file);
                next.prepare();
                if (player != null) player.release();
                player = next;
                playingId = id;
                playingFile = file;
            }
            player.start();
        } catch (Exception ex) {
            LOG.e(TAG, "startPlayingAudio " + file, ex);
        }
    }

    public void pausePlayingAudio(String id) {
        if (player != null && id.equals(playingId)) {
            player.pause();
        }
    }
}
