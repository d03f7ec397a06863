package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the update service's request (obfuscated names kept). It keeps what it is handed
 * and sends nothing: d(a) and e(a) answer what a test has set in state and ready.
 */
public final class a {
    /** The request whose n() ran last. */
    public static a lastRun;
    /** The context and the five strings given to the constructor. */
    public final Object[] handed;
    public com.mobclick.android.d state;
    public boolean ready;
    /** What b(a, boolean) was handed last; null until then. */
    public Boolean flag;

    public a(Context context, String s1, String s2, String s3, String s4, String s5) {
        handed = new Object[] {context, s1, s2, s3, s4, s5};
    }

    public void n() {
        lastRun = this;
    }

    public static com.mobclick.android.d d(a request) {
        return request.state;
    }

    public static boolean e(a request) {
        return request.ready;
    }

    public static void b(a request, boolean value) {
        request.flag = value;
    }
}
