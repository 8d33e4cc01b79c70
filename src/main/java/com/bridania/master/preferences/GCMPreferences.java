/*
 * Keeps the push registration id, the last recorded app version and per-app push tag flags in an
 * app-wide store. The sender id is not stored but read from a string resource on each call.
 */
package com.bridania.master.preferences;

import android.content.Context;

import com.bridania.master.R;

/**
 * App-wide push registration state.
 */
public class GCMPreferences extends AppAwarePreferences {

    private static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";
    private static final String GCM_PREVIOUS_APP_VERSION = "GCM_PREVIOUS_APP_VERSION";
    private static final String GCM_PUSH_TAG_REGISTERED_ = "GCM_PUSH_TAG_REGISTERED_";

    GCMPreferences(Context context) {
        super(context, GCMPreferences.class.getSimpleName(), Context.MODE_PRIVATE, null);
    }

    /**
     * "" when no id is stored.
     */
    public String getGCMRegistrationId() {
        return getString(GCM_REGISTRATION_ID, "");
    }

    public void putGCMRegistrationId(String registrationId) {
        putString(GCM_REGISTRATION_ID, registrationId);
    }

    public String getGCMSender() {
        // Comes from the build's resources, so it cannot be changed at run time through this
        // store.
        return getResString(R.string.GCM_SENDER_ID);
    }

    /**
     * -1 when no version was stored. Nothing in this class writes this key.
     */
    public int getPreviousAppVersion() {
        return getInt(GCM_PREVIOUS_APP_VERSION, -1);
    }

    /**
     * Whether the user registered for a push tag of the given master app.
     */
    public boolean isPushTagRegistered(int masterAppId, long pushTagId) {
        // The key joins both ids with an underscore. Master app 7 with tag 42 gives
        // GCM_PUSH_TAG_REGISTERED_7_42. Without the separator, app 1 with tag 23 and app 12 with
        // tag 3 would share a key.
        return getBoolean(GCM_PUSH_TAG_REGISTERED_ + masterAppId + "_" + pushTagId, false);
    }

    public void setPushTagRegistered(int masterAppId, long pushTagId, boolean registered) {
        putBoolean(GCM_PUSH_TAG_REGISTERED_ + masterAppId + "_" + pushTagId, registered);
    }
}
