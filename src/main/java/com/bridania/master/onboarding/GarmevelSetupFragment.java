/*
 * Onboarding screen with a toggle that starts checked. Next either advances at once, when the
 * toggle is off or the needed permissions are already granted, or requests the missing microphone
 * and, when presence is enabled, location permissions. The result handler either calls finishSetup
 * or turns the toggle off and shows a Snackbar, leaving the user on this screen. finishSetup
 * stores the choice, may start FestGarmevelManager, logs analytics and calls the listener that
 * onAttach fetched.
 */
package com.bridania.master.onboarding;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.garmevel.FestGarmevelManager;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.PermissionsManager;
import com.bridania.master.view.FestToggle;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding step for GARMEVEL notifications. Advances through OnboardingListener once the needed
 * permissions are settled or the toggle is off.
 */
public class GarmevelSetupFragment extends BaseFragment{
    /**
     * Assigned in onViewCreated and read by onClick, finishSetup and trackToggleState, so no click
     * can be handled before the view exists.
     */
    private FestToggle toggle;
    private OnboardingListener listener;

    public static GarmevelSetupFragment newInstance() {
        GarmevelSetupFragment fragment = new GarmevelSetupFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // finishSetup calls onClickNext on this listener, so it must be set before any click
        // arrives.
        listener = castActivity(OnboardingListener.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_garmevel_setup_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toggle = (FestToggle) view.findViewById(R.id.onboarding_garmevel_toggle);
        // The screen starts with the feature on each time its view is created.
        toggle.setChecked(true);

        // Both the next button and the toggle send their clicks to onClick.
        registerForClickListener(new int[] {
                R.id.onboarding_garmevel_next_btn, R.id.onboarding_garmevel_toggle
        });

        TextView headerText = (TextView) view.findViewById(R.id.onboarding_garmevel_header_text);
        headerText.setText(getString(R.string.onboarding_garmevel_header_text_prefix) + " "
                + getString(R.string.onboarding_garmevel_header_text_festival_name) + " "
                + getString(R.string.onboarding_garmevel_header_text_suffix));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.onboarding_garmevel_next_btn) {
            // With the toggle off no permission is requested; finishSetup stores false and
            // advances.
            if (!toggle.isChecked()) {
                finishSetup();
            } else {

                //Festival needs mic and location
                if (PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkEnabled() && PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkPresenceEnabled() &&
                        PermissionsManager.isMicrophonePermissionsGranted(getActivity()) && PermissionsManager.isLocationPermissionGranted(getActivity())) {

                    finishSetup();

                    //Festival just needs mic
                } else if (PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkEnabled()
                        && !PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkPresenceEnabled()
                        && PermissionsManager.isMicrophonePermissionsGranted(getActivity())) {

                    finishSetup();

                    //Festival needs either mic or both mic and location
                } else {
                    List<String> permissionsToRequest = new ArrayList<>();
                    // Readable labels that grow in step with permissionsToRequest.
                    List<String> permissionsNeeded = new ArrayList<>();

                    if (PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkPresenceEnabled()) {

                        if (addIfPermissionMissing(permissionsToRequest, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            permissionsNeeded.add("Location");
                        }

                        if (addIfPermissionMissing(permissionsToRequest, Manifest.permission.RECORD_AUDIO)) {
                            permissionsNeeded.add("Microphone");
                        }

                        if (permissionsToRequest.size() > 0 && permissionsNeeded.size() > 0) {
                            // Code 101 means location and microphone were asked together;
                            // onRequestPermissionsResult decodes it.
                            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 101);
                        }

                    } else {
                        if (addIfPermissionMissing(permissionsToRequest, Manifest.permission.RECORD_AUDIO)) {
                            permissionsNeeded.add("Microphone");
                        }

                        if (permissionsToRequest.size() > 0 && permissionsNeeded.size() > 0) {
                            // Code 102 means only the microphone was asked for.
                            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 102);
                        }

                    }

                }
            }
        } else if (id == R.id.onboarding_garmevel_toggle) {
            // The checked state is flipped here on each tap of the toggle view.
            toggle.setChecked(!toggle.isChecked());
        } else {
            super.onClick(v);
        }
    }

    /**
     * Appends the permission and returns true only when it is not yet granted, so the caller
     * collects names and adds labels in one step.
     */
    private boolean addIfPermissionMissing(List<String> permissions, String permission) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Each denial handler stores false, unchecks the toggle and shows a message without advancing.
     * A later Next with the toggle off then advances. getView must still return the view.
     */
    public void deniedMicrophonePermission() {
        PreferencesFactory.getActiveAppPreferences().setGarmevelNotificationsEnabledByUser(false);
        toggle.setChecked(false);

        Snackbar.make(getView(), getResources().getString(R.string.microphone_permission_denied), Snackbar.LENGTH_LONG).show();
    }

    public void deniedLocationPermission() {
        PreferencesFactory.getActiveAppPreferences().setGarmevelNotificationsEnabledByUser(false);
        toggle.setChecked(false);

        Snackbar.make(getView(), getResources().getString(R.string.location_permission_denied), Snackbar.LENGTH_LONG).show();
    }

    public void deniedMultiplePermissions() {
        PreferencesFactory.getActiveAppPreferences().setGarmevelNotificationsEnabledByUser(false);
        toggle.setChecked(false);

        Snackbar.make(getView(), getResources().getString(R.string.multiple_permissions_denied), Snackbar.LENGTH_LONG).show();
    }

    /**
     * With the toggle on, the preference is set to true and the manager is created only when the
     * microphone is granted and either presence is off or location is granted. Otherwise the
     * stored preference is left unchanged. Both branches log the toggle state and advance.
     */
    private void finishSetup() {
        if (toggle.isChecked()) {
            if (PermissionsManager.isMicrophonePermissionsGranted(getActivity())
                    && (!PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkPresenceEnabled()
                    || PermissionsManager.isLocationPermissionGranted(getActivity()))){
                PreferencesFactory.getActiveAppPreferences().setGarmevelNotificationsEnabledByUser(true);

                // The manager receives the application and the presence flag; the instance is not
                // kept here.
                new FestGarmevelManager(getActivity().getApplication(), PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkPresenceEnabled());
            }
            trackToggleState();
            listener.onClickNext();
        } else {
            PreferencesFactory.getActiveAppPreferences().setGarmevelNotificationsEnabledByUser(false);
            trackToggleState();
            listener.onClickNext();
        }
    }

    private void trackToggleState() {
        if (toggle.isChecked()) {
            AnalyticsManagerVersion4.trackEvent(getActivity(),
                    getString(R.string.analytics_category_onboarding_garmevel),
                    getString(R.string.analytics_action_on),
                    getString(R.string.analytics_label_on));
        } else {
            AnalyticsManagerVersion4.trackEvent(getActivity(),
                    getString(R.string.analytics_category_onboarding_garmevel),
                    getString(R.string.analytics_action_off),
                    getString(R.string.analytics_label_off));
        }
    }

    /**
     * An empty grantResults, as when the request is cancelled, is ignored with no feedback. The
     * branches recheck permissions through PermissionsManager instead of reading grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 101: {
                    // Checked in order: both missing, then location missing, then microphone
                    // missing; otherwise both are granted.
                    if(!PermissionsManager.isLocationPermissionGranted(getActivity()) && !PermissionsManager.isMicrophonePermissionsGranted(getActivity())) {
                        // permission was not granted
                        deniedMultiplePermissions();
                    } else if(!PermissionsManager.isLocationPermissionGranted(getActivity())) {
                        // only microphone permission granted
                        deniedLocationPermission();
                    } else if (!PermissionsManager.isMicrophonePermissionsGranted(getActivity())) {
                        //only location permission granted
                        deniedMicrophonePermission();
                    } else {
                        //both permissions granted
                        finishSetup();
                    }
                    break;
                }
                case 102: {
                    if(!PermissionsManager.isMicrophonePermissionsGranted(getActivity())) {
                        // permission was not granted
                        deniedMicrophonePermission();
                    } else {
                        finishSetup();
                    }
                    break;
                }

                // Request codes other than 101 and 102 go to the superclass.
                default : {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
