/*
 * Hosts the Cordova web app and bridges native events to it. After loading the launch URL it
 * registers MediaButtonIntentReceiver for media-button events and hands it this activity. The
 * activity's pauseMediaPlay and playMediaPlay drive the AudioHandler registered through
 * regAudioHandler. Analytics stay off until updateReadFlag(true) initializes the SDK, after which
 * resume and pause report the Home page. On start it tags the WebView user agent when the system
 * is in night mode.
 */
package com.melrevio.HearingAid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.plugin.PGCommonSDK;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.media.AudioHandler;

public class MainActivity extends CordovaActivity
{
    MediaButtonIntentReceiver mMediaButtonReceiver = new MediaButtonIntentReceiver();

    IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
    AudioManager mAudioManager = null;
    ComponentName mReceiverComponent = null;
    AudioHandler ah = null;

    public Boolean readFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);




        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // When launched with cdvStartInBackground set, the task is sent to the back so the app
        // runs without taking the foreground.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        loadUrl(launchUrl);


        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mReceiverComponent = new ComponentName(this, MediaButtonIntentReceiver.class);
        // Routes media-button events to the receiver component declared for
        // MediaButtonIntentReceiver.
        mAudioManager.registerMediaButtonEventReceiver(mReceiverComponent);
        mediaFilter.setPriority(2139999999);

        // Gives the receiver a reference back to this activity so button presses can reach
        // pauseMediaPlay or playMediaPlay.
        mMediaButtonReceiver.setMainActivity(this);
        registerReceiver(mMediaButtonReceiver, mediaFilter);

        UMConfigure.setLogEnabled(true);

    }

    public void regAudioHandler(AudioHandler _ah){
        ah = _ah;
    }

    /**
     * Setting true initializes analytics immediately and enables the tracking calls in onResume
     * and onPause; setting false only stops those calls.
     */
    public void updateReadFlag(Boolean flag){
        readFlag = flag;
        if (readFlag){
            setupUMeng();
        }
    }

    public void setupUMeng(){
        PGCommonSDK.init(this,"YOUR_UMENG_APPKEY","61010008",1,"");
    }

    public void pauseMediaPlay(){
        // Does nothing until an AudioHandler has been registered; it acts on the handler's current
        // playing id.
        if (ah != null){
            ah.pausePlayingAudio(ah.playingId);
        }
    }

    public void playMediaPlay(){
        if (ah != null) {
            // Restarts the registered handler's current id with its current file.
            ah.startPlayingAudio(ah.playingId, ah.playingFile);
        }
    }

    @Override
    public void onDestroy(){
        // Clears the container holding the Cordova view before the base teardown runs.
        if (appView!=null) {
            ((ViewGroup)(appView.getView().getParent())).removeAllViews();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Keeps only the night-mode bits of uiMode so they can be compared with UI_MODE_NIGHT_YES.
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;

        WebView webView = (WebView) appView.getView();

        WebSettings webSettings = webView.getSettings();

        if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES){
            String ua = webSettings.getUserAgentString();
            // Adds a marker to the user agent string sent by the loaded pages, which only appears
            // while night mode is on.
            ua=ua+" AndroidDarkMode";
            webSettings.setUserAgentString(ua);
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Page and session tracking runs only after analytics were enabled through updateReadFlag.
        if (readFlag){
            MobclickAgent.onPageStart("Home");
            MobclickAgent.onResume(this);
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        if (readFlag){
            MobclickAgent.onPageEnd("Home");
            MobclickAgent.onPause(this);
        }

    }
}
