package com.bridania.master.sharing;

import android.location.Location;

import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

/**
 * Sharing the user's position with Facebook friends through the sharing backend.
 */
public class LocationShareManager {

    private static final String CLASS_NAME = "SharedLocation";
    private static final String LOCATION = "location";
    private static final String SP_SHARING_LOCATION = "SP_SHARING_LOCATION";

    private LocationShareManager() {
    }

    public static boolean isSharingLocationAvailable() {
        return SharedRows.isBackendSet();
    }

    /**
     * The user's choice.
     */
    public static boolean isSharingLocation() {
        return PreferencesFactory.getActiveSocialPreferences().getBoolean(SP_SHARING_LOCATION, false);
    }

    /**
     * Keeps the choice; on shares the last known position, off removes the shared one.
     */
    public static void setSharingLocation(boolean sharing) {
        // The choice is stored before any backend call, so it holds even when publishing fails or
        // no one is signed in.
        PreferencesFactory.getActiveSocialPreferences().putBoolean(SP_SHARING_LOCATION, sharing);
        if (sharing) {
            GlobalPreferences prefs = PreferencesFactory.getGlobalPreferences();
            // Turning sharing on shares the last stored position at once rather than waiting for
            // the next location update.
            SharedRows.publish(CLASS_NAME, LOCATION, new ParseGeoPoint(prefs.getLastKnownLatitude(), prefs.getLastKnownLongitude()));
        } else {
            SharedRows.remove(CLASS_NAME);
        }
    }

    /**
     * Blocks: the position the friend shares, or null.
     */
    public static Object retrieveLocation(String friendId) {
        ParseObject row = SharedRows.find(CLASS_NAME, friendId);
        // Null also when the backend fails, because SharedRows.find turns a ParseException into
        // null.
        return row == null ? null : row.getParseGeoPoint(LOCATION);
    }

    /**
     * Shares a new position in the background, while the user shares one.
     */
    public static void triggerLocationSharePush(Location location) {
        // No push when the backend keys are missing or the user has switched sharing off.
        if (isSharingLocationAvailable() && isSharingLocation()) {
            SharedRows.publish(CLASS_NAME, LOCATION, new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
        }
    }
}
