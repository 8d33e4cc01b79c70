package com.bridania.master.util;

import android.content.Context;

/**
 * Keeps the application context for code that has none at hand.
 */
public class ContextHelper {

    private static Context applicationContext;

    private ContextHelper() {
    }

    public static void setApplicationContext(Context context) {
        // Keeps the application context, never the one passed, so no activity is held. It is null
        // until this is called.
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
