package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the update service's settings reader (obfuscated names kept). It holds no
 * settings, so both answer null.
 */
public final class n {
    public static String A(Context context) {
        return null;
    }

    public static String B(Context context) {
        return null;
    }
}
