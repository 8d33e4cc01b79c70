/*
 * Abstract application base that sets up shared services when the process starts, and reruns the
 * update-package task when the user comes back after the app was in the background. onCreate
 * initializes the context holder, DBFlow, databases, preferences, geofencing and analytics, then
 * installs the crash handler and optionally starts Lokalise and Parse from the active app's
 * preferences. The lifecycle callbacks and a timer share the updatePending flag: a pause arms a
 * 3-second timer that sets it, and the next resume cancels the timer and starts the task if the
 * flag was already set.
 */
package com.bridania.master;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewConfiguration;

import co.lokalise.android.sdk.LokaliseSDK;

import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.proximity.manager.geofence.GeofenceManager;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.sharing.LocationShareManager;
import com.bridania.master.sharing.ScheduleShareManager;
import com.bridania.master.util.ContextHelper;
import com.bridania.master.util.StartupTasks;
import com.crashlytics.android.Crashlytics;
import com.parse.Parse;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public abstract class MyApplication extends Application {

    private static final String LOG_TAG = "MyApplication";

    /**
     * Written by the timer thread and read on the main thread in onActivityResumed; it is true
     * only when more than 3 s passed between a pause and the next resume.
     */
    boolean updatePending = false;
    Timer activityTimer;
    TimerTask activityTimerTask;

    @Override
    public void onCreate() {
        super.onCreate();

        updatePending = false;
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // Set first, because the crash handler installed below fetches the context from this
        // holder.
        ContextHelper.setApplicationContext(this);
        FlowManager.init(new FlowConfig.Builder(this).openDatabasesOnInit(true).build());
        DatabaseFactory.init(this);
        PreferencesFactory.init(this);
        GeofenceManager.init(this);
        AnalyticsManagerVersion4.initTrackers(this);

        // Installed only after the preference and database factories are initialized, because the
        // handler reads and wipes through them.
        Thread.setDefaultUncaughtExceptionHandler(new AppCrashHandler());

        String projectId = PreferencesFactory.getActiveAppPreferences().getLokaliseProjectId();
        String tokenId = PreferencesFactory.getActiveAppPreferences().getLokaliseApiToken();

        if (projectId != null && !projectId.isEmpty() && tokenId != null && !tokenId.isEmpty()) {
            LokaliseSDK.init(PreferencesFactory.getActiveAppPreferences().getLokaliseApiToken(), PreferencesFactory.getActiveAppPreferences().getLokaliseProjectId(), this);
            LokaliseSDK.setPreRelease(true);
            LokaliseSDK.updateTranslations();
        }

        try {
            // A failure to start Crashlytics is swallowed so it cannot stop application startup.
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {}

        // Parse is set up only when schedule or location sharing is available, and takes its app
        // id, client key and server URL from the active app's preferences.
        if (ScheduleShareManager.isSharingScheduleAvailable() || LocationShareManager.isSharingLocationAvailable()) {
            String applicationId = PreferencesFactory.getActiveAppPreferences().getParseApplicationId();
            String clientKey = PreferencesFactory.getActiveAppPreferences().getParseClientKey();

            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(applicationId)
                    .clientKey(clientKey)
                    .server(PreferencesFactory.getActiveAppPreferences().getParseServerUrl())
                    .build()
            );
        }

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Clearing this private flag makes ViewConfiguration report no hardware menu key, so
            // the action bar shows its overflow menu; any reflection failure leaves the default.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }


    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (activityTimerTask != null) {
                activityTimerTask.cancel();
            }
            if (activityTimer != null) {
                activityTimer.cancel();
            }

            // Resuming the splash screen clears the flag, so no update task runs on top of the
            // splash flow.
            if (activity.getClass().getSimpleName().equals("SplashPromoterActivity")) {
                updatePending = false;
            }

            if (updatePending) {
                // Example: pause at 0 s and resume at 10 s; the timer set the flag at 3 s, so the
                // task runs here. A resume at 1 s cancels the timer first, and nothing runs.
                new StartupTasks.UpdatePackageTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Mark an update as pending only if no activity resumes within 3 seconds
            updatePending = false;
            activityTimer = new Timer();
            activityTimerTask = new TimerTask() {
                @Override
                public void run() {
                    updatePending = true;
                }
            };
            activityTimer.schedule(activityTimerTask, 3000);
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }
    };
}
