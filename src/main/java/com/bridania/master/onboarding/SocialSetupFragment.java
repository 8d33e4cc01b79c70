/*
 * Runs the onboarding page with a single Facebook toggle. A tap logs in when there is no current
 * access token and logs out otherwise. The toggle's checked state is always copied from the stored
 * login state, on view creation, on resume and when the page becomes visible. Save logs an on or
 * off analytics event from the toggle and calls the host's onClickNext.
 */
package com.bridania.master.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.facebook.FacebookFragment;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.view.FestToggle;
import com.facebook.AccessToken;

public class SocialSetupFragment extends BaseFragment {

    private static final String TAG = "SocialSetupFragment";

    private FestToggle facebookToggle;

    private FacebookFragment facebookFragment;
    private OnboardingListener listener;


    public static SocialSetupFragment newInstance() {
        SocialSetupFragment fragment = new SocialSetupFragment();
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must be set before save is tapped, because that path calls listener.onClickNext().
        listener = castActivity(OnboardingListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_social_setup_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        facebookToggle = (FestToggle) view.findViewById(R.id.social_facebook_status_btn);

        registerForClickListener(new int[]{
                R.id.social_facebook_status_btn,
                R.id.social_save_btn
        });


        // Used by the toggle for login and logout.
        facebookFragment = FacebookFragment.getInstance(getFragmentManager());
        refreshToggles();
    }


    /* Refresh the toggle whenever this page becomes visible */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            // setUserVisibleHint can run before onViewCreated, while facebookToggle is still null;
            // the exception from refreshToggles is then caught and printed.
            try {
                refreshToggles();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        refreshToggles();
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.social_facebook_status_btn) {
            // Login does not refresh here; the toggle updates on a later refresh, while logout
            // refreshes it at once.
            if (AccessToken.getCurrentAccessToken() == null) {
                facebookFragment.login();
            } else {
                facebookFragment.logout();
                refreshToggles();
            }

        } else if (id == R.id.social_save_btn) {
            // The toggle reflects stored login state, so the event records whether the user is
            // logged in when they continue.
            if (facebookToggle.isChecked()) {
                AnalyticsManagerVersion4.trackEvent(getActivity(), getString(R.string.analytics_category_onboarding_social), getString(R.string.analytics_action_on), getString(R.string.analytics_label_facebook));
            } else {
                AnalyticsManagerVersion4.trackEvent(getActivity(), getString(R.string.analytics_category_onboarding_social), getString(R.string.analytics_action_off), getString(R.string.analytics_label_facebook));
            }

            listener.onClickNext();
        } else {
            super.onClick(v);
        }
    }


    public void refreshToggles(){
        // Reads the social preferences, not the access token that onClick checks.
        boolean facebookLoggedIn = PreferencesFactory.getActiveSocialPreferences().isFacebookLoggedIn();
        facebookToggle.setChecked(facebookLoggedIn);
    }
}
