package com.bridania.master.livestory;

import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.web.WebFragment;

/**
 * The Live Story page of the active app, with JavaScript on.
 */
public class LiveStoryWebViewFragment extends WebFragment {

    public LiveStoryWebViewFragment() {
        // Takes the arguments that newInstance builds, so this fragment opens the active app's
        // Live Story URL. The URL is read when the fragment is constructed.
        setArguments(WebFragment.newInstance(null, PreferencesFactory.getActiveAppPreferences().getLiveStoryUrl(), true)
                .getArguments());
    }
}
