package com.melrevio.HearingAid;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import hearingaid.HearingAid;

/**
 * The README's start: the app with the stand-in hearing aid paired and connected, and the web
 * layer's calls made as Cordova's bridge makes them. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HearingAid aid = Host.pairAid(Host.GRS_RIGHT);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        CordovaPlugin awha = Host.plugin(app.get(), "AWHAControl");

        System.out.println("getConnectedAWHA -> " + Host.call(awha, "getConnectedAWHA", "[]").await(1));
        Host.Answers notified = Host.call(awha, "getNotifiedCommand", "[]");
        aid.stepProgram(true);
        System.out.println("getNotifiedCommand, program button up -> " + notified.await(1));
        Host.call(awha, "sendCmd", "[{\"cmd\":\"volume\",\"channel\":\"left\",\"val\":5}]");
        System.out.println("sendCmd volume 5, then getConnectedAWHA -> " + Host.call(awha, "getConnectedAWHA", "[]").await(1));
        app.destroy();
    }
}
