/*
 * Answers whether the device has a connected active network, using the application context stored
 * in Settings.
 */
package com.belrelia.sdk.core.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrelia.sdk.core.Settings;

public class ConnectionManager {

    private static final ConnectionManager instance = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return instance;
    }

    public boolean isConnected() {
        // Settings.setContext must have run first; otherwise getContext is null and this call
        // throws.
        ConnectivityManager manager = (ConnectivityManager) Settings.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // When there is no active network, the method reports false instead of failing.
        return network != null && network.isConnected();
    }
}
