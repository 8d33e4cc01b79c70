/*
 * Runs the onboarding page where the user turns onsite notifications on or off with a single
 * toggle. The next button checks the toggle first: when it is on and fine location is not granted,
 * the system permission prompt is shown, and onRequestPermissionsResult resumes setup only on a
 * grant. proceedWithSetup then shows a Bluetooth dialog if the toggle is on and Bluetooth is off.
 * Otherwise it stores the choice in global preferences, starts ProximityManager when opted in,
 * logs an analytics event and calls the host's onClickNext. The toggle's checked state is the one
 * value that every step reads.
 */
package com.bridania.master.onboarding;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.ProximityManager;
import com.bridania.master.util.Utils;
import com.bridania.master.view.FestToggle;

/*
*
* Lets the user opt in to proximity/onsite based notifications
*
* */
public class OnsiteNotificationSetupFragment extends BaseFragment {

    /**
     * Its checked state decides whether permission is asked, the stored preference value and the
     * analytics label, so it must be set before any click arrives.
     */
    private FestToggle toggle;
    /**
     * Taken from the host activity in onAttach; onClickNext moves onboarding to the next page and
     * is the last call on every path that finishes setup.
     */
    private OnboardingListener listener;

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public OnsiteNotificationSetupFragment(){}

    public static OnsiteNotificationSetupFragment newInstance(){
        OnsiteNotificationSetupFragment fragment = new OnsiteNotificationSetupFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = castActivity(OnboardingListener.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_onsite_notification_setup_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Found here, so every method that reads toggle depends on onViewCreated having run first.
        toggle = (FestToggle) view.findViewById(R.id.onboarding_onsite_notification_toggle);
        //set default as checked
        toggle.setChecked(true);
        // Both ids are routed to onClick below; the toggle's own tap is handled there too.
        registerForClickListener(new int[]{R.id.onboarding_onsite_notification_next_btn, R.id.onboarding_onsite_notification_toggle});
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v){
        int id = v.getId();

        // Example: with the toggle off, no permission is asked and proceedWithSetup stores false
        // straight away; with it on and permission missing, setup waits for the permission result.
        if (id == R.id.onboarding_onsite_notification_next_btn){

            //request permission
            if(toggle.isChecked() && !isLocationPermissionGranted()){
                requestLocationPermission();
            } else {
                proceedWithSetup();
            }

        } else if (id == R.id.onboarding_onsite_notification_toggle){
            // Flips the stored checked state through toggleProximity, the same method the
            // Bluetooth dialog's cancel button uses.
            toggleProximity();
        } else {
            // Ids not handled here go to the base fragment.
            super.onClick(v);
        }
    }

    public void requestLocationPermission() {
        // Checked again so that a direct call does not prompt when permission is already held.
        if (!isLocationPermissionGranted()) {
            // The request code must match the case in onRequestPermissionsResult, or the result
            // falls through to the base class.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION} , 123);
        }
    }

    public boolean isLocationPermissionGranted() {
        // Needs an attached activity, since getActivity supplies the context for the check.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void proceedWithSetup() {
        // Bluetooth is only required when opting in; with the toggle off, this branch is skipped
        // and no dialog appears.
        if (toggle.isChecked() && !Utils.hasBluetoothOn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.onsite_bluetooth_message))
                   .setTitle(getString(R.string.onsite_bluetooth_enable));

            // Cancel unchecks the toggle, which was checked to reach this branch, and does not
            // advance; the next tap on next then takes the else branch and stores false.
            builder.setNegativeButton(getString(R.string.onsite_bluetooth_enable_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    toggleProximity();
                }
            });

            builder.setPositiveButton(getString(R.string.onsite_bluetooth_enable_positive), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The enable request returns at once, so the setup below does not wait for
                    // Bluetooth to come up.
                    BluetoothAdapter.getDefaultAdapter().enable();
                    // Waits on a thread of its own until the adapter reports on, then confirms
                    // with a toast. The enable call returns before Bluetooth is actually up.
                    Runnable showBluetoothToastRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Lowers the priority of the thread that polls the adapter state.
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                            boolean bluetoothOn = Utils.hasBluetoothOn();
                            // Reads the adapter state again and again; the thread moves on after
                            // the first reading that reports Bluetooth on.
                            while (!bluetoothOn) {
                                bluetoothOn = Utils.hasBluetoothOn();
                            }
                            // The page may have been left by then, because onClickNext runs before
                            // this thread starts, so the toast is skipped when there is no
                            // activity.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), getString(R.string.onsite_bluetooth_enabled), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    };

                    dialog.dismiss();

                    // Created on the thread running this click handler, so both posts below run on
                    // that thread's looper.
                    Handler handler = new Handler();
                    // The polling thread starts 500 ms later, while the setup runnable below is
                    // posted with no delay, so the page advances before the toast appears.
                    handler.postDelayed(new Thread(showBluetoothToastRunnable)::start, 500);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Does the same as the checked case of the else branch, without
                            // waiting for Bluetooth to report on.
                            PreferencesFactory.getGlobalPreferences().setOnSiteNotificationsEnabled(true);
                            ProximityManager.init(getActivity().getApplicationContext());
                            trackProximityEvent();
                            listener.onClickNext();
                        }
                    });
                }
            });

            // On this path nothing is saved and the page does not advance until one of the dialog
            // buttons is pressed.
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // ProximityManager is started only when opting in; opting out only stores false.
            if(toggle.isChecked()) {
                PreferencesFactory.getGlobalPreferences().setOnSiteNotificationsEnabled(true);
                ProximityManager.init(getActivity().getApplicationContext());
            } else {
                PreferencesFactory.getGlobalPreferences().setOnSiteNotificationsEnabled(false);
            }

            // Runs after the preference is stored and reads the same toggle state to pick the on
            // or off label.
            trackProximityEvent();
            listener.onClickNext();
        }
    }

    private void trackProximityEvent() {
        if(this.toggle.isChecked()) {
            AnalyticsManagerVersion4.trackEvent(getActivity() , getString(R.string.analytics_category_onboarding_proximity), getString(R.string.analytics_action_on), getString(R.string.analytics_label_on));
        } else {
            AnalyticsManagerVersion4.trackEvent(getActivity() , getString(R.string.analytics_category_onboarding_proximity), getString(R.string.analytics_action_off), getString(R.string.analytics_label_off));
        }
    }


    private void toggleProximity(){
        // Flips the current state instead of setting a fixed value, so two calls cancel each
        // other.
        toggle.setChecked(!toggle.isChecked());
    }

    public void deniedLocationPermission() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the code sent by requestLocationPermission; an empty grantResults array counts
            // as a denial.
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the step that was paused for the prompt, which may still show the
                    // Bluetooth dialog.
                    proceedWithSetup();
                } else {
                    deniedLocationPermission();
                    // On denial the page stays put with the toggle still checked, so the next tap
                    // on next asks again.
                    Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                // Other request codes go to the base fragment.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
