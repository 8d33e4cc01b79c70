package com.bridania.master.push.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.bridania.master.model.PushTag;
import com.bridania.master.preferences.GCMPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.ContextHelper;
import com.bridania.master.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMUtils {
    public static final String TAG = "GCM Push";

    /**
     * Checks for a GCM registrationId and if found, re-posts it.
     *
     * @param context
     * @return - Registration Id (GCM)
     */
    public static String checkAndRegisterGCMIfNeeded(final Context context) {
        // Empty means never registered or the app version changed; either case starts a fresh
        // token fetch. Otherwise the existing token is only re-posted when an earlier post failed.
        String registrationId = getRegistrationId();
        if (registrationId.isEmpty()) {
            Intent gcmServiceIntent = new Intent(context, RegistrationIntentService.class);
            context.startService(gcmServiceIntent);
        } else if (PreferencesFactory.getActiveAppPreferences().getRetryPushRegistration()) {
            sendRegistrationInBackground();
        }

        return registrationId;
    }

    /**
     * Used for checking if device has Google Play Services available. Shows the recovery dialog when the error is recoverable.
     *
     * @param activity - Activity reference, must be a valid Activity Object.
     * @return - Boolean, true/false as to whether or not Google Play is available.
     */
    public static boolean checkGooglePlayServices(final Activity activity) {
        // Must be called with a live Activity; the recovery dialog is posted to its UI thread.
        final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (errorCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int REQUEST_CODE_RECOVER_PLAY_SERVICES = 9000;
                        GooglePlayServicesUtil.getErrorDialog(errorCode,
                                activity, REQUEST_CODE_RECOVER_PLAY_SERVICES)
                                .show();
                    }
                });
            }
            // Returns false even when a recovery dialog is shown; the result of that dialog
            // arrives later through request code 9000.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    public static String getRegistrationId() {
        GCMPreferences gcmPref = PreferencesFactory.getGCMPreferences();
        String registrationId = gcmPref.getGCMRegistrationId();

        if (registrationId.isEmpty()) {
            // GCM registration id not found
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = gcmPref.getPreviousAppVersion();
        int currentVersion = getAppVersionCode();
        // -1 means no version was recorded, and the stored id is then kept.
        if (registeredVersion != -1 && registeredVersion != currentVersion) {
            // version has changed
            return "";
        }

        return registrationId;
    }

    /**
     * Fetches a token over the network, so it must not run on the main thread. A failed fetch
     * leaves newToken empty, which reports a change whenever a token is stored.
     */
    public static boolean hasGCMTokenChanged(Context context) {
        String oldToken = GCMUtils.getRegistrationId();
        GCMPreferences gcmPref = PreferencesFactory.getGCMPreferences();
        String newToken = "";

        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            newToken = instanceID.getToken(gcmPref.getGCMSender(),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return !oldToken.equals(newToken);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersionCode() {
        try {
            PackageInfo packageInfo = ContextHelper.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ContextHelper.getApplicationContext().getPackageName(), 0);

            // The versionCode is compared with the stored version to make tokens from an older
            // build invalid.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * This method will attempt to send a GCM registration to the server if everything goes right.
     */
    static void sendRegistrationInBackground() {
        Utils.executeSafely(new RegistrationTask());
    }

    /**
     * Method used for posting a GCM registration (Async).
     */
    public static void postRegistration() {
        Utils.executeSafely(new PostRegistrationTask());
    }

    /**
     * Sends the registration ID to the application server over HTTP.
     * Posts a JSON obj with the following Fields:
     * -Tags (JSON Arr)
     * -Enabled
     * -DeviceToken
     * -Udid
     * -Service
     * -AppId
     * <p/>
     * Does not retry upon failure; caller is expected to retry later.
     *
     * @return true if the server accepted the registration
     */
    private static boolean sendRegistrationToServer() {
        //Build Payload
        JSONObject pushInfo = new JSONObject();
        // Built from the master app id, not the active one, so the payload is the same whichever
        // app is active.
        JSONArray pushTagsJSONArray = PushTag.getAllRegisteredTagsAsJSONArray(PreferencesFactory.getGlobalPreferences().getMasterAppId());
        try {
            pushInfo.put("Tags", pushTagsJSONArray);
            pushInfo.put("Enabled", PreferencesFactory.getGlobalPreferences().arePushNotificationsEnabled());
            pushInfo.put("DeviceToken", getRegistrationId());
            pushInfo.put("Udid", PreferencesFactory.getGlobalPreferences().getDeviceId());
            pushInfo.put("Service", "gcm");
            pushInfo.put("AppId", PreferencesFactory.getGlobalPreferences().getMasterAppId());


        } catch (JSONException e) {
            return false;
        }

        String registrationEndpoint = PreferencesFactory.getGlobalPreferences().getServerHost() + "/api/Fest.svc/registrationDevice";
        HttpClient httpClient = new DefaultHttpClient(Utils.getHttpConnectionParams());
        HttpPost post = new HttpPost(registrationEndpoint);
        // The body is JSON but is sent as text/plain, so the server endpoint must accept that
        // type.
        post.addHeader("Content-Type", "text/plain");

        try {
            String body = pushInfo.toString();

            StringEntity entity = new StringEntity(body, "UTF-8");

            post.setEntity(entity);
        } catch (UnsupportedCharsetException e) {
            return false;
        }

        try {
            HttpResponse response = httpClient.execute(post);
            // Only HTTP 200 clears the retry flag. Other status codes and a network exception
            // set it, so the next check posts again.
            if (response.getStatusLine().getStatusCode() == 200) {
                PreferencesFactory.getActiveAppPreferences().putRetryPushRegistration(false);
                return true;
            } else {
                PreferencesFactory.getActiveAppPreferences().putRetryPushRegistration(true);
            }
        } catch (Exception e) {
            PreferencesFactory.getActiveAppPreferences().putRetryPushRegistration(true);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * Runs the same post as RegistrationTask; the result is discarded.
     */
    private static final class PostRegistrationTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... params) {

            sendRegistrationToServer();
            return null;
        }
    }


    /**
     * Task that sends the registration to the server in the background.
     */
    private static final class RegistrationTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... params) {
            boolean success = false;
            try {
                success = sendRegistrationToServer();
            } catch (Exception ex) {
                return false;
            }
            return success;
        }
    }
}
