/*
 * Stand-in for the Umeng analytics SDK's PGCommonSDK, which no registry serves: it logs the
 * initialisation and sends nothing.
 */
package com.umeng.plugin;

import android.content.Context;
import android.util.Log;

public class PGCommonSDK {
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("PGCommonSDK", "init " + appKey + " " + channel + " " + deviceType);
    }
}
