package com.garmevel.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether an event is logged while the app is in the background, by counting the
 * application's started activities.
 */
public class SessionInfo {

    private Application application;
    /**
     * Changed only in the lifecycle callbacks on the main thread.
     */
    private int startedActivities = 0;

    public SessionInfo(Application application) {
        this.application = application;
    }

    public void initialize() {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // A new activity starts before the old one stops, so moving between screens never
                // dips the count to 0.
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * @return true while no activity of the application is started, that is, in the background.
     */
    public boolean isInBackground() {
        // Also true before initialize, since nothing has been counted yet.
        return startedActivities <= 0;
    }
}
