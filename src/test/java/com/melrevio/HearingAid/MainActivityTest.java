/*
 * Checks MainActivity as Robolectric builds it: the first page its web view loads, the dark-mode
 * tag on the user agent, and that analytics calls start only once the policy is agreed through the
 * AWHAControl plugin. The logs written by the analytics classes show what was called and in what
 * order.
 */
package com.melrevio.HearingAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads the user agent of the web view that the activity keeps under view id 100, the same id
     * that Host.plugin looks up.
     */
    static String userAgent(MainActivity activity) {
        return ((WebView) activity.findViewById(100)).getSettings().getUserAgentString();
    }

    /**
     * Joins each message logged under the tag and ends each with ';', so an empty string means
     * nothing was logged and the order of calls shows in the text.
     */
    static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sb.append(item.msg).append(';');
        }
        return sb.toString();
    }

    @Test
    public void startLoadsTheLaunchPageFromConfig() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        WebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyNightModeTagsTheUserAgent() {
        assertFalse(userAgent(Robolectric.buildActivity(MainActivity.class).setup().get()).contains("AndroidDarkMode"));
        // The night qualifier is added only after the first activity is built, so the first build
        // runs in day mode and the second in night mode.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(userAgent(Robolectric.buildActivity(MainActivity.class).setup().get()).endsWith(" AndroidDarkMode"));
    }

    @Test
    public void agreeingToThePolicyStartsAnalyticsAndReportsHome() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Before the policy is agreed, a pause and a resume must log nothing through
        // MobclickAgent.
        app.pause().resume();
        assertEquals("", logs("MobclickAgent"));

        Host.call(Host.plugin(app.get(), "AWHAControl"), "sendCmd", "[{\"cmd\":\"agreePolicy\",\"channel\":\"left\"}]");
        assertTrue(app.get().readFlag);
        assertTrue(logs("PGCommonSDK").startsWith("init "));
        app.pause().resume();
        // Only the second pause and resume appear: the Home page ends, the activity pauses, then
        // Home starts again and the activity resumes, in that order.
        assertEquals("onPageEnd Home;onPause MainActivity;onPageStart Home;onResume MainActivity;", logs("MobclickAgent"));
    }
}
