package com.bridania.master.preferences;

import android.content.Context;

import com.bridania.master.R;

/**
 * App-wide push registration state.
 */
public class GCMPreferences extends AppAwarePreferences {

    private static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";
    private static final String GCM_PREVIOUS_APP_VERSION = "GCM_PREVIOUS_APP_VERSION";

    GCMPreferences(Context context) {
        super(context, GCMPreferences.class.getSimpleName(), Context.MODE_PRIVATE, null);
    }

    /**
     * "" when no id is stored.
     */
    public String getGCMRegistratinId() {
        return getString(GCM_REGISTRATION_ID, "");
    }

    public void putGCMRegistrationId(String registrationId) {
        putString(GCM_REGISTRATION_ID, registrationId);
    }

    public String getGCMSender() {
        return getResString(R.string.GCM_SENDER_ID);
    }

    public int getPreviousAppVersion() {
        return getInt(GCM_PREVIOUS_APP_VERSION, -1);
    }
}
