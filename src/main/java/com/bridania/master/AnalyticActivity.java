package com.bridania.master;

import android.support.v7.app.AppCompatActivity;

import com.bridania.master.analytics.AnalyticsManagerVersion4;

/**
 * Base of the app's activities: sends a screen view named after the class on each resume when
 * automatic tracking is on.
 */
public class AnalyticActivity extends AppCompatActivity {

    /**
     * Off by default, since hosts that track by hand would otherwise count twice.
     */
    public boolean isAutomaticTrackingEnabled() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses override the check to turn tracking on; the screen name is the simple class
        // name, such as "SettingsActivity".
        if (isAutomaticTrackingEnabled()) {
            AnalyticsManagerVersion4.trackScreenView(this, getClass().getSimpleName());
        }
    }
}
