package com.bridania.master.citizen;

import android.text.TextUtils;

import com.bridania.master.preferences.PreferencesFactory;

/**
 * Plain stand-in for the Citizen sign-in service, which is not rebuilt: it keeps the push token
 * here on the device and marks it as posted. No server is called.
 */
public class CitizenManager {

    private static volatile String pushToken;

    private CitizenManager() {
    }

    public static void postPushToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            pushToken = token;
            PreferencesFactory.getActiveAppPreferences().setPostedPushTokenToCitizen(true);
        }
    }
}
