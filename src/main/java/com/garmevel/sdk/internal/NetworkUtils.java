package com.garmevel.sdk.internal;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Network state helpers. Once initialized, a connected active network is announced with the local
 * broadcast ACTION_ACTIVE_CONNECTION_CONNECTED, on which the event logs retry their uploads.
 */
public class NetworkUtils {

    private static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Application application) {
        // Each call adds another receiver, and each receiver sends its own broadcast.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity changes also arrive on disconnect; only connected states are
                // announced.
                if (isConnected(context)) {
                    // A local broadcast stays within the app's process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_ACTIVE_CONNECTION_CONNECTED"));
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        initialized = true;
    }

    private static NetworkInfo activeNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Checks only the network type, so a Wi-Fi network that is not yet connected still counts.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
