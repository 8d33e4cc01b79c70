/*
 * Handles any uncaught exception by choosing where to relaunch the app and then killing the
 * process. A crash counter and the time of the last crash, both kept in the global preferences,
 * carry state across process deaths. The first two crashes relaunch the splash screen. A further
 * crash within 30 seconds of the previous one wipes the caches, all three databases and the active
 * map data, then shows the error activity instead.
 */
package com.bridania.master;

import android.content.Context;
import android.content.Intent;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.map.MapConfiguration;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.ContextHelper;
import com.crashlytics.android.Crashlytics;

public class AppCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "AppCrashHandler";

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Context context = ContextHelper.getApplicationContext();
        Intent restartIntent = new Intent();
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        long currentTime = System.currentTimeMillis();

        // Example: crashes at 0 s and 5 s raise the count to 1 and 2. A third crash at 12 s comes
        // 7 s after the last one and takes the wipe branch, while a third crash at 40 s resets the
        // count and relaunches normally.
        if (PreferencesFactory.getGlobalPreferences().getCrashCount() < 2) {
            // Only 2 crashes in a row
            PreferencesFactory.getGlobalPreferences().incrementCrashCount();
            PreferencesFactory.getGlobalPreferences().setLastCrash(currentTime);
            restartIntent.setClass(context, SplashPromoterActivity.class);
        } else {
            // Compared with the last crash saved: a third crash 30 s or more later starts a new
            // count instead of wiping data.
            if (currentTime - PreferencesFactory.getGlobalPreferences().getLastCrash() >= 30000L) {
                // Enough time has passed since the last crash, start counting again
                PreferencesFactory.getGlobalPreferences().resetCrashCount();
                PreferencesFactory.getGlobalPreferences().setLastCrash(currentTime);
                restartIntent.setClass(context, SplashPromoterActivity.class);
            } else {
                Crashlytics.log("Launched AppCrashActivity");
                // Too many crashes too fast
                PreferencesFactory.getGlobalPreferences().resetCrashCount();
                PreferencesFactory.getGlobalPreferences().setLastCrash(currentTime);
                if (PreferencesFactory.getGlobalPreferences().getAppMode() == GlobalPreferences.AppMode.FEST_PROMOTER) {
                    PreferencesFactory.getGlobalPreferences().putActiveAppId(-999);
                }
                PreferencesFactory.getActiveAppPreferences().resetFirstRun();
                ModelCore.purgeCache();
                DatabaseFactory.getAppDatabase().dropAndCreateDatabase();
                DatabaseFactory.getGlobalDatabase().dropAndCreateDatabase();
                DatabaseFactory.getProximityDatabase().dropAndCreateDatabase();
                MapConfiguration.clearActiveMapData(context);
                restartIntent.setClass(context, AppCrashActivity.class);
            }
        }
        context.startActivity(restartIntent);
        // The process is killed right after the launch is queued, so the chosen activity starts in
        // a fresh process; the status differs from the 0 used by the error dialog.
        System.exit(10);
    }
}
