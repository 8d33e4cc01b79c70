package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-report kit, which is not served: it writes each line to the log, and
 * there is no report server.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * The kit that Fabric.with starts.
     */
    public Crashlytics() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
