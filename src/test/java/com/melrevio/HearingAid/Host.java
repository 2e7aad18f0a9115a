package com.melrevio.HearingAid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

public class Host {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
