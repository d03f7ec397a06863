/*
 * A single static slot for the running Activity; GameActivity.onCreate writes it, and other code
 * reads it through getActivity.
 */
package unnamed;

import android.app.Activity;

/**
 * Holds the running Activity; its files hold the record stores.
 */
public final class ActivityHolder {
    /** Set by the Activity when it is created. */
    public static Activity activity;

    public static Activity getActivity() {
        return activity;
    }
}
