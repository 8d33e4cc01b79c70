package com.bridania.master.base;

import android.support.v4.app.Fragment;
import android.view.View;

import com.bridania.master.analytics.AnalyticsManagerVersion4;

/**
 * Base of the app's fragments: click registration by id and the host as a listener type.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity as the given type; a host that is not one fails here.
     */
    protected <T> T castActivity(Class<T> type) {
        // Class.cast throws ClassCastException for a host of another type. A null host, before
        // attach or after detach, passes through as null.
        return type.cast(getActivity());
    }

    /**
     * Makes this fragment the click listener of each view found under these ids in its view.
     */
    protected void registerForClickListener(int... ids) {
        for (int id : ids) {
            // getView() is null before the view is created and after it is destroyed, so call this
            // only while the view exists. Ids not found are skipped.
            View view = getView().findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * A subclass returns true to send a screen view, named by its simple class name, on each
     * resume.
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
