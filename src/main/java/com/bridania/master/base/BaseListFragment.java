package com.bridania.master.base;

import android.support.v4.app.ListFragment;

import com.bridania.master.analytics.AnalyticsManagerVersion4;

/**
 * Base of the app's list fragments: sends a screen view on each resume when automatic tracking is
 * on.
 */
public class BaseListFragment extends ListFragment {

    /**
     * This is off by default. A subclass returning true reports its simple class name as the
     * screen name on every resume.
     */
    public boolean isAutomaticTrackingEnabled() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAutomaticTrackingEnabled()) {
            AnalyticsManagerVersion4.trackScreenView(getActivity(), getClass().getSimpleName());
        }
    }
}
