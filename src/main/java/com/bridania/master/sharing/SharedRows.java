package com.bridania.master.sharing;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.facebook.AccessToken;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * The rows that users share with friends on the sharing backend (Parse): one row per user and
 * class, keyed by the user's Facebook id.
 */
final class SharedRows {

    private static final String TAG = "SharedRows";
    private static final String USER_ID = "userId";

    private SharedRows() {
    }

    /**
     * Whether the app has sharing backend keys; Parse need not be started to ask.
     */
    static boolean isBackendSet() {
        AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
        // Both the application id and the client key must be non-empty.
        return !TextUtils.isEmpty(prefs.getParseApplicationId()) && !TextUtils.isEmpty(prefs.getParseClientKey());
    }

    /**
     * Blocks: the user's row of the class, or null when there is none or the backend fails.
     */
    static ParseObject find(String className, String userId) {
        try {
            // getFirst throws a ParseException both when no row matches and when the backend
            // fails, so callers get null for either.
            return ParseQuery.getQuery(className).whereEqualTo(USER_ID, userId).getFirst();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * In the background, one change after the other: sets the value in the signed-in user's row,
     * made when there is none.
     */
    static void publish(final String className, final String key, final Object value) {
        // AsyncTask.execute uses the serial executor, so publish and remove tasks run in the order
        // they were called. An on, off, on sequence therefore ends shared.
        AsyncTask.execute(() -> {
            // The user is read when the task runs, not when it is queued; if no one is signed in
            // by then, nothing is shared.
            String userId = userId();
            if (userId == null) {
                return;
            }
            ParseObject row = find(className, userId);
            if (row == null) {
                row = new ParseObject(className);
                // Set only on a new row, and find locates the row by this field next time.
                row.put(USER_ID, userId);
            }
            row.put(key, value);
            try {
                row.save();
            } catch (ParseException e) {
                Log.w(TAG, "not shared: " + className, e);
            }
        });
    }

    /**
     * In the background, after the changes before it: deletes the signed-in user's row.
     */
    static void remove(final String className) {
        AsyncTask.execute(() -> {
            String userId = userId();
            // With no signed-in user or no row there is nothing to delete.
            ParseObject row = userId == null ? null : find(className, userId);
            if (row != null) {
                try {
                    row.delete();
                } catch (ParseException e) {
                    Log.w(TAG, "not removed: " + className, e);
                }
            }
        });
    }

    /**
     * The Facebook id of the current access token, or null when signed out.
     */
    private static String userId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getUserId();
    }
}
