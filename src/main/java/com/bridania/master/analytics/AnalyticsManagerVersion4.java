package com.bridania.master.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's analytics tracker: the analytics service and its SDK are not available
 * here, so each hit is only written to the log under the tag "Analytics", with no network.
 */
public class AnalyticsManagerVersion4 {
    private static final String TAG = "Analytics";

    private AnalyticsManagerVersion4() {
    }

    /**
     * Nothing to set up locally: there is no tracker and no key to give it.
     */
    public static void initTrackers(Context context) {
    }

    /**
     * The context is not used. A null screen name is logged as "null".
     */
    public static void trackScreenView(Context context, String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    /**
     * Any null part shows as "null" in the logged line.
     */
    public static void trackEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }
}
