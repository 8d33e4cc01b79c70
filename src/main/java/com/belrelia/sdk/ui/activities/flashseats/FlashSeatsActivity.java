package com.belrelia.sdk.ui.activities.flashseats;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.belrelia.sdk.core.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the marketplace screens: a progress bar that blocks input while a call runs, and the
 * page view that is tracked each time the screen shows.
 */
public class FlashSeatsActivity extends AppCompatActivity {

    private String trackPageName;
    private String trackPageType;
    /**
     * Final, so callers fill it through the getter; the same map goes out with every page view.
     */
    private final Map<String, String> trackContextDataOnLoad = new HashMap<>();

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is tracked until a page name is set, and the view is then sent on every resume,
        // not only the first.
        if (getTrackPageName() != null) {
            AnalyticsManager.getInstance().trackPageView(getTrackPageName(), getTrackContextDataOnLoad());
        }
    }

    /** Shows the progress bar and ignores touches until it is hidden again. */
    public void showProgressBarWithOutUserInteraction(int progressBarId) {
        findViewById(progressBarId).setVisibility(View.VISIBLE);
        // The window ignores touches until hideProgressBarWithInteraction clears this flag, so
        // every show needs a matching hide.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void hideProgressBarWithInteraction(int progressBarId) {
        findViewById(progressBarId).setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public String getTrackPageName() {
        return trackPageName;
    }

    public void setTrackPageName(String trackPageName) {
        this.trackPageName = trackPageName;
    }

    public void setTrackPageType(String trackPageType) {
        this.trackPageType = trackPageType;
    }

    /** Context data sent with the page view when the page loads. */
    public Map<String, String> getTrackContextDataOnLoad() {
        return trackContextDataOnLoad;
    }
}
