package com.bridania.master.citizen;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bridania.master.preferences.PreferencesFactory;

/**
 * Plain stand-in for the Citizen sign-in service, which is not rebuilt: an app id and the device
 * id count as signed in, and the push token is kept here on the device and marked as posted. No
 * server is called.
 */
public class CitizenManager {

    private static volatile String pushToken;
    private static volatile String appId;
    private static volatile String deviceId;

    private CitizenManager() {
    }

    public interface OnCompleteListener {
        void onComplete();

        void onError();
    }

    /**
     * Keeps both ids; signed in when an app id is given.
     */
    public static void initialize(String citizenAppId, String deviceId, OnCompleteListener listener) {
        CitizenManager.appId = citizenAppId;
        CitizenManager.deviceId = deviceId;
        loginIfNeeded(listener);
    }

    /**
     * Reports on the main thread whether the device is signed in.
     */
    public static void loginIfNeeded(final OnCompleteListener listener) {
        final boolean signedIn = !TextUtils.isEmpty(appId) && deviceId != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (signedIn) {
                listener.onComplete();
            } else {
                listener.onError();
            }
        });
    }

    public static void postPushToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            pushToken = token;
            PreferencesFactory.getActiveAppPreferences().setPostedPushTokenToCitizen(true);
        }
    }
}
