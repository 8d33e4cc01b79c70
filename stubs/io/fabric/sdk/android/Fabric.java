package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric kit host, which is not served: it keeps the kit it is started with.
 * There is no report server, so nothing is sent.
 */
public class Fabric {

    private static Crashlytics kit;

    private Fabric() {
    }

    public static void with(Context context, Crashlytics crashlytics) {
        kit = crashlytics;
    }
}
