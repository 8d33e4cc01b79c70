/*
 * Static factory over one saved application Context. init stores it and drops the cached
 * GlobalPreferences. getGlobalPreferences builds one GlobalPreferences lazily and reuses it, while
 * every other getter builds a new store object on each call. init must run before any getter,
 * because every store is constructed from the saved context.
 */
package com.bridania.master.preferences;

import android.content.Context;

/**
 * Hands out the preference stores. Per-app stores are made for the app id active at the call, so
 * a change of the active app shows on the next call.
 */
public class PreferencesFactory {

    private static Context context;
    private static GlobalPreferences globalPreferences;

    private PreferencesFactory() {
    }

    public static void init(Context context) {
        // Keeps the application context so the static field does not hold on to an Activity.
        PreferencesFactory.context = context.getApplicationContext();
        // Dropping the cached store makes the next getGlobalPreferences call build one on the new
        // context.
        globalPreferences = null;
    }

    /**
     * Synchronized, so two threads cannot both see null and build two instances.
     */
    public static synchronized GlobalPreferences getGlobalPreferences() {
        if (globalPreferences == null) {
            globalPreferences = new GlobalPreferences(context);
        }
        return globalPreferences;
    }

    public static AppPreferences getActiveAppPreferences() {
        return new AppPreferences(context, Context.MODE_PRIVATE);
    }

    public static AppSpecificPreferences getActiveAppSpecificPreferences() {
        return new AppSpecificPreferences(context);
    }

    public static MapPreferences getActiveMapPreferences() {
        return new MapPreferences(context);
    }

    public static SocialPreferences getActiveSocialPreferences() {
        return new SocialPreferences(context);
    }

    public static AppAwarePreferences getActivePhotoBingoPreferences() {
        // Plain stores for features without their own subclass. Each is identified only by the
        // name passed here.
        return new AppAwarePreferences(context, "PhotoBingoPreferences", Context.MODE_PRIVATE);
    }

    public static AppAwarePreferences getActivePoiExplorePreferences() {
        return new AppAwarePreferences(context, "PoiExplorePreferences", Context.MODE_PRIVATE);
    }

    public static GCMPreferences getGCMPreferences() {
        return new GCMPreferences(context);
    }

    public static FestUserPreferences getFestUserPreferences() {
        return new FestUserPreferences(context);
    }

    public static EventPreferences getEventPreferences() {
        return new EventPreferences(context);
    }
}
