/*
 * Serves two kinds of values. Some are written at run time into an app-wide store: active app,
 * onboarding, device id, crash counter, location, server host, per-app tokens and notification
 * switches. Others are build configuration read from resources on every call: app and menu mode,
 * master app id, app id list, names and feature switches. The active app id and the server host
 * fall back to their resource value until a value is stored, and after that the stored value wins.
 * Several keys are only written here, and GP_TOKEN_ is only read.
 */
package com.bridania.master.preferences;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bridania.master.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * App-wide store: the device state and the app's configuration, whose defaults are resources.
 */
public class GlobalPreferences extends AppAwarePreferences {

    /**
     * Parsed from the GP_APP_MODE resource by exact constant name.
     */
    public enum AppMode {
        FEST_APP,
        FEST_TOUR,
        FEST_PROMOTER,
    }

    public enum MenuMode {
        SLIDEIN,
    }

    private static final String GP_ACTIVE_APP_ID = "GP_ACTIVE_APP_ID";
    private static final String GP_LAST_MASTER_APP_ID = "GP_LAST_MASTER_APP_ID";
    private static final String GP_ONBOARDING_COMPLETE = "GP_ONBOARDING_COMPLETE";
    private static final String GP_DEVICE_ID = "GP_DEVICE_ID";
    private static final String GP_CRASH_COUNT = "GP_CRASH_COUNT";
    private static final String GP_LAST_CRASH = "GP_LAST_CRASH";
    private static final String GP_LATITUDE = "GP_LATITUDE";
    private static final String GP_LONGITUDE = "GP_LONGITUDE";
    private static final String GP_SERVER_HOST = "GP_SERVER_HOST";
    /**
     * A prefix: the app id is appended per call, so the token of app 12 sits under GP_TOKEN_12.
     */
    private static final String GP_TOKEN = "GP_TOKEN_";
    private static final String GP_GCM_TOKEN = "GP_GCM_TOKEN";
    private static final String GP_GA_KEY = "GP_GA_KEY";
    private static final String GP_APP_SURVEY_URL = "GP_APP_SURVEY_URL";
    private static final String GP_SPOTIFY_SIGNUP_URL = "GP_SPOTIFY_SIGNUP_URL";
    private static final String GP_PUSH_NOTIFICATIONS_ENABLED = "GP_PUSH_NOTIFICATIONS_ENABLED";
    private static final String GP_ON_SITE_NOTIFICATIONS_ENABLED = "GP_ON_SITE_NOTIFICATIONS_ENABLED";
    private static final String GP_USING_NEW_MAPS = "GP_USING_NEW_MAPS";

    GlobalPreferences(Context context) {
        super(context, GlobalPreferences.class.getSimpleName(), Context.MODE_PRIVATE, null);
    }

    public AppMode getAppMode() {
        // valueOf needs the resource text to match a constant exactly. "FEST_TOUR" works, but
        // "fest_tour" or a trailing space throws IllegalArgumentException.
        return AppMode.valueOf(getResString(R.string.GP_APP_MODE));
    }

    public MenuMode getMenuMode() {
        // SLIDEIN is the only accepted value. Any other resource text throws
        // IllegalArgumentException.
        return MenuMode.valueOf(getResString(R.string.GP_MENU_MODE));
    }

    public boolean isPromoterApp() {
        return getAppMode() == AppMode.FEST_PROMOTER;
    }

    public int getMasterAppId() {
        return getResInteger(R.integer.GP_MASTER_APP_ID);
    }

    public int getActiveAppId() {
        // Until putActiveAppId is called, the active app is the master app from resources.
        return getInt(GP_ACTIVE_APP_ID, getMasterAppId());
    }

    public void putActiveAppId(int appId) {
        putInt(GP_ACTIVE_APP_ID, appId);
    }

    public int getLastMasterAppId() {
        // -999 marks that no id was stored.
        return getInt(GP_LAST_MASTER_APP_ID, -999);
    }

    public void setLastMasterAppId(int appId) {
        putInt(GP_LAST_MASTER_APP_ID, appId);
    }

    public ArrayList<Integer> getAppIdList() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Copies the resource int array into boxed Integers, keeping the resource order.
        for (int id : getContext().getResources().getIntArray(R.array.GP_APP_ID_LIST)) {
            ids.add(id);
        }
        // An empty resource array never yields an empty list. With no ids configured and master
        // app id 5, the result is [5].
        if (ids.isEmpty()) {
            ids.add(getMasterAppId());
        }
        return ids;
    }

    public boolean isOnboardingEnabled() {
        return getResBoolean(R.bool.GP_ONBOARDING_ENABLED);
    }

    public boolean isOnboardingComplete() {
        return getBoolean(GP_ONBOARDING_COMPLETE, false);
    }

    public void setOnboardingCompleted(boolean completed) {
        putBoolean(GP_ONBOARDING_COMPLETE, completed);
    }

    /**
     * A random id made on first use and kept.
     */
    public String getDeviceId() {
        // On the first call nothing is stored, so a random UUID is made and saved. Later calls
        // return that same text.
        String id = getString(GP_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString(GP_DEVICE_ID, id);
        }
        return id;
    }

    public int getCrashCount() {
        return getInt(GP_CRASH_COUNT, 0);
    }

    public void incrementCrashCount() {
        // Read-then-write. With nothing stored it starts from 0, so the first call stores 1.
        putInt(GP_CRASH_COUNT, getCrashCount() + 1);
    }

    public void resetCrashCount() {
        putInt(GP_CRASH_COUNT, 0);
    }

    public long getLastCrash() {
        // 0 when no crash time was stored. The unit is whatever the caller passed to setLastCrash.
        return getLong(GP_LAST_CRASH, 0);
    }

    public void setLastCrash(long time) {
        putLong(GP_LAST_CRASH, time);
    }

    public void setLatitude(double latitude) {
        // Stored as decimal text, not as a number. Double.parseDouble in the getter reads it back
        // to the same double.
        putString(GP_LATITUDE, String.valueOf(latitude));
    }

    public void setLongitude(double longitude) {
        putString(GP_LONGITUDE, String.valueOf(longitude));
    }

    /**
     * 0 when no location is known.
     */
    public double getLastKnownLatitude() {
        // Parses the stored text. With nothing stored, the default "0" gives 0.0.
        return Double.parseDouble(getString(GP_LATITUDE, "0"));
    }

    public double getLastKnownLongitude() {
        return Double.parseDouble(getString(GP_LONGITUDE, "0"));
    }

    /**
     * The festival API's host, with no trailing slash.
     */
    public String getServerHost() {
        // A host saved with setServerHost overrides the resource default from then on.
        return getString(GP_SERVER_HOST, getResString(R.string.GP_SERVER_HOST));
    }

    public void setServerHost(String host) {
        putString(GP_SERVER_HOST, host);
    }

    /**
     * Whether the bundled map configurations were loaded and their tiles unzipped.
     */
    public boolean isUsingNewMaps() {
        return getBoolean(GP_USING_NEW_MAPS, false);
    }

    public void setUsingNewMaps(boolean usingNewMaps) {
        putBoolean(GP_USING_NEW_MAPS, usingNewMaps);
    }

    public boolean useV2Package() {
        return getResBoolean(R.bool.GP_USE_V2_PACKAGE);
    }

    /**
     * Null when the app has no token.
     */
    public String getTokenForAppId(int appId) {
        // Nothing in this class writes these keys.
        return getString(GP_TOKEN + appId, null);
    }

    public List<String> getSupportedLanguagesList() {
        // Arrays.asList gives a fixed-size list, so add or remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList(getContext().getResources().getStringArray(R.array.GP_SUPPORTED_LANGUAGES));
    }

    /**
     * Null when no tab activity files are configured.
     */
    public List<String> getTabActivityFileNameArray() {
        String[] names = getContext().getResources().getStringArray(R.array.GP_TAB_ACTIVITY_FILES);
        // An empty resource array gives null instead of an empty list, so callers must check for
        // null before iterating.
        return names.length == 0 ? null : Arrays.asList(names);
    }

    public int getAppDeviceType() {
        return getResInteger(R.integer.GP_APP_DEVICE_TYPE);
    }

    /**
     * This key and the three that follow are only written here. No getter in this class reads
     * them.
     */
    public void setGCMToken(String token) {
        putString(GP_GCM_TOKEN, token);
    }

    public void putGAKey(String key) {
        putString(GP_GA_KEY, key);
    }

    public void setAppSurveyUrl(String url) {
        putString(GP_APP_SURVEY_URL, url);
    }

    public void setSpotifySignupUrl(String url) {
        putString(GP_SPOTIFY_SIGNUP_URL, url);
    }

    public boolean isDebugBuild() {
        // Tests the FLAG_DEBUGGABLE bit of the installed application's info, set when the manifest
        // marks the app debuggable.
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getFestivalName() {
        return getResString(R.string.GP_FESTIVAL_NAME);
    }

    public String getProximityDatabaseName() {
        return getResString(R.string.GP_PROXIMITY_DATABASE_NAME);
    }

    public boolean arePushNotificationsEnabled() {
        // Defaults to true, so push notifications count as enabled until turned off.
        return getBoolean(GP_PUSH_NOTIFICATIONS_ENABLED, true);
    }

    public void setPushNotificationsEnabled(boolean enabled) {
        putBoolean(GP_PUSH_NOTIFICATIONS_ENABLED, enabled);
    }

    public boolean isOnSiteNotificationsEnabled() {
        // Also on by default, like the push switch.
        return getBoolean(GP_ON_SITE_NOTIFICATIONS_ENABLED, true);
    }

    public void setOnSiteNotificationsEnabled(boolean enabled) {
        putBoolean(GP_ON_SITE_NOTIFICATIONS_ENABLED, enabled);
    }

    public String getPushNotificationPreffix() {
        // Read from resources, so it is fixed per build.
        return getResString(R.string.GP_PUSH_NOTIFICATION_PREFIX);
    }

    public boolean hasLineupListTicketBtnEnabled() {
        return getResBoolean(R.bool.GP_LINEUP_LIST_TICKET_BTN_ENABLED);
    }

    public boolean isTicketsRemainingEnabled() {
        return getResBoolean(R.bool.GP_TICKETS_REMAINING_ENABLED);
    }
}
