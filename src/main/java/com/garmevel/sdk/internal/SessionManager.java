/*
 * Creates backend sessions for the install and keeps the latest session id. If creation fails with
 * UnknownHostException while the device has no active connection, a connectivity receiver is
 * registered. On the next connected broadcast the receiver unregisters itself and retries if there
 * is still no session. A successful retry sends SmartListeningScheduler.ruleUpdateAction as an
 * app-wide broadcast.
 */
package com.garmevel.sdk.internal;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmevel.sdk.internal.models.SessionResponse;

import java.net.UnknownHostException;

import retrofit2.Response;

public class SessionManager {

    protected static SessionManager instance;
    private Application application;
    /**
     * Null before the first success, while a request is in flight and after a failure.
     */
    private String sessionId = null;

    ConnectivityManager connectivityManager;
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            boolean connected = info != null && info.isConnected();

            if (!connected) {
                return;
            }

            // Unregistered before the retry, so a retry that fails offline again can register it
            // anew.
            application.unregisterReceiver(connectivityReceiver);
            if (sessionId == null) {
                createSession(new ApiCallback<SessionResponse>() {
                    @Override
                    public void onResult(boolean successful, @Nullable Throwable error, @NonNull Response<SessionResponse> response) {
                        if (successful && response != null) {
                            Intent intent = new Intent(SmartListeningScheduler.ruleUpdateAction);
                            application.sendBroadcast(intent);
                        }
                    }
                });
            }
        }
    };

    private SessionManager(Application application){
        this.application = application;
        this.connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The application from the first call is kept.
     */
    public static SessionManager getInstance(Application application) {
        if(instance == null){
            instance = new SessionManager(application);
        }
        return instance;
    }

    public void createSession(final ApiCallback<SessionResponse> callback) {
        // Cleared first so an earlier id is not kept once a new session is requested.
        sessionId = null;
        String installId = InstallIdProvider.getInstance(application).getInstallId();
        ApiClient.getInstance().createSession(installId, new ApiCallback<SessionResponse>() {
            @Override
            public void onResult(boolean successful, @Nullable Throwable error, @NonNull Response<SessionResponse> response) {
                if (successful) {
                    sessionId = response.body().sessionId();
                } else if (UnknownHostException.class.isInstance(error)) {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    boolean connected = info != null && info.isConnected();

                    if (!connected) {
                        application.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                }
                // The caller's callback runs in every case, after any session id has been stored.
                callback.onResult(successful, error, response);
            }
        });
    }
}
