/*
 * Stand-in for the Umeng analytics SDK's UMConfigure, which no registry serves: it logs the
 * setting and sends nothing.
 */
package com.umeng.commonsdk;

import android.util.Log;

public class UMConfigure {
    public static void setLogEnabled(boolean enabled) {
        Log.i("UMConfigure", "setLogEnabled " + enabled);
    }
}
