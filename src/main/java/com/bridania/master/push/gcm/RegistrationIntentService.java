/*
 * Obtains a GCM token for the stored sender id on a worker thread and saves it as the registration
 * id. It then sends the token to the app server through GCMUtils and to CitizenManager, and clears
 * the CoLocator posted flag. GCMUtils.checkAndRegisterGCMIfNeeded starts this service when no
 * usable registration id is stored.
 */
package com.bridania.master.push.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.bridania.master.citizen.CitizenManager;
import com.bridania.master.preferences.GCMPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    public static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            GCMPreferences gcmPref = PreferencesFactory.getGCMPreferences();
            InstanceID instanceID = InstanceID.getInstance(this);
            // The token is saved before the server post because sendRegistrationToServer reads
            // DeviceToken back from preferences through getRegistrationId.
            String token = instanceID.getToken(gcmPref.getGCMSender(),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // save token
            gcmPref.putGCMRegistrationId(token);

            // Send token to server
            GCMUtils.sendRegistrationInBackground();

            // Send token to Citizen
            CitizenManager.postPushToken(token);

            PreferencesFactory.getActiveAppPreferences().postedTokenToCoLocator(false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
