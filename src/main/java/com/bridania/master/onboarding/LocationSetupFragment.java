/*
 * Onboarding screen with a location toggle that starts checked. Continue advances when the toggle
 * is off or fine location is already granted; otherwise it requests the permission with code 123.
 * A grant advances. A denial unchecks the toggle and shows a toast. Advancing logs the toggle
 * state to analytics and calls the OnboardingListener fetched in onAttach; nothing is stored in
 * preferences here.
 */
package com.bridania.master.onboarding;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.util.PermissionsManager;
import com.bridania.master.view.FestToggle;

public class LocationSetupFragment extends BaseFragment {
    private FestToggle toggle;
    private OnboardingListener listener;

    public static LocationSetupFragment newInstance() {
        LocationSetupFragment fragment = new LocationSetupFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = castActivity(OnboardingListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_location_setup_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toggle = (FestToggle) view.findViewById(R.id.location_toggle);
        toggle.setChecked(true);

        // The continue button and the toggle both route their clicks to onClick.
        registerForClickListener(new int[] {
                R.id.location_continue_btn,
                R.id.location_continue_btn,
                R.id.location_toggle
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.location_toggle) {
            // The checked state is flipped here on each tap of the toggle view.
            toggle.setChecked(!toggle.isChecked());
        } else if (id == R.id.location_continue_btn) {
            if (!toggle.isChecked()) {
                trackAndAdvance();
            } else {
                if (PermissionsManager.isLocationPermissionGranted(getActivity())){
                    trackAndAdvance();
                } else if (!PermissionsManager.isLocationPermissionGranted(getActivity())) {
                    // Code 123 is matched in onRequestPermissionsResult.
                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                }
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Logs "on" or "off" from the toggle state at call time, then advances.
     */
    private void trackAndAdvance() {
        if (toggle.isChecked()) {
            AnalyticsManagerVersion4.trackEvent(getActivity(),
                    getString(R.string.analytics_category_onboarding_location_services),
                    getString(R.string.analytics_action_on),
                    getString(R.string.analytics_label_on));
        } else {
            AnalyticsManagerVersion4.trackEvent(getActivity(),
                    getString(R.string.analytics_category_onboarding_location_services),
                    getString(R.string.analytics_action_off),
                    getString(R.string.analytics_label_off));
        }

        listener.onClickNext();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The toggle is still checked here, so analytics records "on".
                    trackAndAdvance();
                } else {
                    // permission denied: switch the toggle off
                    toggle.setChecked(false);
                    Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            default : {
                // Request codes other than 123 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
