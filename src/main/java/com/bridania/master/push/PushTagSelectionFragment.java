/*
 * Shows a screen, used in both onboarding and settings, where the user turns push notifications
 * and individual push tags on or off, plus on-site and Garmevel notifications when those modes
 * apply. onViewCreated reads the arguments and preferences, inflates one of two headers, wires the
 * click handlers and asks ModelCore for a data set with this fragment as the loader. load builds
 * the filtered tag list and onReady installs the adapter. Toggle clicks either flip the toggle at
 * once or first request runtime permissions, and onRequestPermissionsResult turns the toggle on
 * once the needed permissions are granted. The save button stores the toggle states, starts the
 * proximity or Garmevel managers and may tell the onboarding listener to advance.
 */
package com.bridania.master.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.garmevel.FestGarmevelManager;
import com.bridania.master.model.PushTag;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.onboarding.OnboardingActivity;
import com.bridania.master.onboarding.OnboardingListener;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.ProximityManager;
import com.bridania.master.push.gcm.GCMUtils;
import com.bridania.master.util.BundleChecker;
import com.bridania.master.util.PermissionsManager;
import com.bridania.master.util.Utils;
import com.bridania.master.view.FestToggle;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own DataSet loader: onViewCreated sets mLoader to this, and loadTags hands it to
 * ModelCore.
 */
public class PushTagSelectionFragment extends BaseFragment implements DataSet.DataSetLoader {

    /**
     * Bundle key read in onViewCreated; when it is absent, the default is whether the host
     * activity is an OnboardingActivity.
     */
    public static final String ARG_SHOW_ONBOARDING = "show_onboarding_header";
    /**
     * newInstance never puts this key, so fragments made there run with on-site mode off unless a
     * caller adds it to the arguments.
     */
    public static final String ARG_USE_ONSITE = "on_site_mode";
    /**
     * Also used as the key under which loadTags requests the tag data set from ModelCore.
     */
    public static final String TAG = PushTagSelectionFragment.class.getSimpleName();

    /**
     * Holder for the loaded tags; load fills preffix and usePreffix from the app's push prefix and
     * replaces tagList on every call.
     */
    public class UrbanAirshipTagDataSet implements DataSet {
        public String preffix = "";
        public boolean usePreffix = false;
        public ArrayList<PushTag> tagList = new ArrayList<>();
    }

    /**
     * Assigned via castActivity in onAttach; every advancing path of the save button calls
     * onClickNext on it.
     */
    OnboardingListener onboardingListener;

    protected DataSet.DataSetLoader mLoader;
    protected boolean mShowOnboardingHeader;
    protected boolean mShowOnSite;
    /**
     * Comes from the active app preferences at view creation, not from the fragment arguments.
     */
    protected boolean mShowGarmevel;
    protected Button gpsSelectBtn;
    protected FestToggle mSelectBtn;
    /**
     * Each is looked up only when its mode is on and stays null if the header has no such view.
     */
    protected View mOnSiteToggle, mGarmevelToggle;
    protected LinearLayout headerView;
    protected ViewGroup headerViewGroup;
    protected ArrayList<PushTag> mFilteredTags;
    protected UrbanAirshipTagDataSet tagData;

    protected boolean allSelected = false;

    private ListView tagListView;
    /**
     * Null until onReady first receives a non-empty list, which is why updateSelectAllButton
     * checks it before notifying.
     */
    private BaseAdapter tagAdapter;

    /**
     * Only the onboarding flag goes into the arguments.
     */
    public static PushTagSelectionFragment newInstance(boolean showOnboardingHeader) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_ONBOARDING, showOnboardingHeader);
        PushTagSelectionFragment fragment = new PushTagSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onboardingListener = castActivity(OnboardingListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.push_tag_selection_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mShowOnboardingHeader must be set before getListViewHeader is called on the next lines,
        // because that method picks the layout from it.
        mShowOnSite = BundleChecker.getExtra(ARG_USE_ONSITE, false, getArguments());
        mShowGarmevel = PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkEnabled();
        mShowOnboardingHeader = BundleChecker.getExtra(ARG_SHOW_ONBOARDING, (getActivity() instanceof OnboardingActivity), getArguments());
        // The header is inflated with no parent and then added into the header LinearLayout below,
        // not attached to the ListView as a list header.
        headerViewGroup = getListViewHeader(getActivity());
        headerView = (LinearLayout) view.findViewById(R.id.header);
        // Looked up in the inflated header rather than in the fragment view, because the GPS
        // button lives in the header layout.
        gpsSelectBtn = (Button) headerViewGroup.findViewById(R.id.gps_notification_status);
        tagListView = (ListView) view.findViewById(R.id.push_tag_list_view);
        headerView.addView(headerViewGroup);
        mSelectBtn = (FestToggle) view.findViewById(R.id.push_tag_status_btn);

        // The master toggle starts from the stored global push setting.
        if (PreferencesFactory.getGlobalPreferences().arePushNotificationsEnabled()) {
            mSelectBtn.setChecked(true);
        } else {
            mSelectBtn.setChecked(false);
        }

        // A fresh, empty data set; load fills it, and onReady then replaces it with the instance
        // ModelCore delivers.
        tagData = new UrbanAirshipTagDataSet();
        mLoader = this;

        // Show onsite if on-site mode was requested
        if (mShowOnSite) {
            mOnSiteToggle = headerViewGroup.findViewById(R.id.push_tag_on_site_status_btn);
            if (mOnSiteToggle != null) {
                registerForClickListener(R.id.push_tag_on_site_status_btn);
                ((FestToggle)mOnSiteToggle).setChecked(PreferencesFactory.getGlobalPreferences().isOnSiteNotificationsEnabled());
            }
        }

        // Show garmevel if garmevel
        if (mShowGarmevel) {
            mGarmevelToggle = headerViewGroup.findViewById(R.id.garmevel_settings_toggle);
            if (mGarmevelToggle != null) {
                registerForClickListener(R.id.garmevel_settings_toggle);
                ((FestToggle)mGarmevelToggle).setChecked(PreferencesFactory.getActiveAppPreferences().isGarmevelNotificationsEnabledByUser());
            }
        }

        View onboardingHeaderHolder = headerViewGroup.findViewById(R.id.push_tag_selection_header_onboarding_holder);
        if(onboardingHeaderHolder != null){
            onboardingHeaderHolder.setVisibility(mShowOnboardingHeader ? View.VISIBLE : View.GONE);
        }

        // Every id registered here is handled in onClick, which branches on the clicked view's id.
        registerForClickListener(R.id.push_tag_save_btn);
        registerForClickListener(R.id.push_tag_save_selection_btn);
        registerForClickListener(R.id.gps_notification_status);
        registerForClickListener(R.id.push_tag_select_all_container);
        registerForClickListener(R.id.push_tag_status_btn);

        // The button label depends on the mode: the onboarding text while onboarding, the settings
        // text otherwise.
        Button saveButton = (Button)getView().findViewById(R.id.push_tag_save_btn);
        if(mShowOnboardingHeader){
            saveButton.setText(R.string.onboarding_save);
        }else{
            saveButton.setText(R.string.onboarding_settings_save);
        }

        // The request goes through ModelCore, and the list is filled when the result reaches
        // onReady.
        loadTags();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the master toggle and the list each time the screen is shown again, for
        // example after returning from a settings screen opened here.
        updateSelectAllButton();
    }

    /**
     * Get the list header view: the onboarding header while onboarding, the settings header otherwise.
     *
     * @param context the context used to inflate the header
     * @return the header view
     */
    protected ViewGroup getListViewHeader(Context context) {
        ViewGroup header;

        // The settings header shows the on-site and Garmevel rows only when their frameworks are
        // enabled. The onboarding header has none of these, so the lookups in onViewCreated may
        // return null.
        if (!mShowOnboardingHeader) {
            header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.push_notifications_header, null, false);

            // Show on site setting
            View onSiteView = header.findViewById(R.id.push_tag_on_site_wrapper);
            onSiteView.setVisibility(PreferencesFactory.getActiveAppPreferences().hasBeaconFrameworkEnabled() ? View.VISIBLE : View.GONE);

            // Show garmevel setting
            View garmevelView = header.findViewById(R.id.push_tag_settings_garmevel_wrapper);
            garmevelView.setVisibility(PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkEnabled() ? View.VISIBLE : View.GONE);

        } else {
            header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.push_tag_selection_header, null, false);
        }
        return header;
    }

    /**
     * Passed to PushTagAdapter through buildPushAdapter; the implementation given there runs
     * updateSelectAllButton.
     */
    public interface OnTagItemClick {
        void onClick();
    }

    @Override
    public void onClick(View view) {
        // The save button persists the toggles; the other branches only change toggle or tag state
        // on screen, or request permissions.
        if (view.getId() == R.id.push_tag_save_btn) {

            if (this.getActivity() != null) {
                // Registration runs before the push flag is stored, and postRegistration is sent
                // only when a non-empty id comes back.
                String registrationId = GCMUtils.checkAndRegisterGCMIfNeeded(getActivity());
                PreferencesFactory.getGlobalPreferences().setPushNotificationsEnabled(mSelectBtn.isChecked());
                if (!registrationId.isEmpty()) {
                    GCMUtils.postRegistration();
                }

                // Sends one analytics event per registered tag, labelled with its display name;
                // for example, three registered tags send three events.
                ArrayList<PushTag> allTags = PushTag.getAllRegisteredTags(PreferencesFactory.getGlobalPreferences().getMasterAppId());

                for (PushTag tag : allTags) {
                    AnalyticsManagerVersion4.trackEvent(this.getActivity(), getString(R.string.analytics_category_push_notifications),
                            getString(R.string.analytics_action_register_tag), tag.getDisplayName());
                }
            }

            // Beacons were setup
            if (mShowOnSite) {
                // On-site is saved as on only when the toggle is checked and the beacon framework
                // is enabled; every other state saves it as off and advances.
                if (((FestToggle)mOnSiteToggle).isChecked() && PreferencesFactory.getActiveAppPreferences().hasBeaconFrameworkEnabled()) {

                    // Make sure bluetooth is on and make user turn it on
                    if (!Utils.hasBluetoothOn()) {

                        // The dialog's positive button opens the Bluetooth settings. The check just
                        // below this block runs at once, before the user answers, so with Bluetooth
                        // off nothing is saved on this click; Save with Bluetooth on saves.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        alertDialogBuilder.setMessage(getString(R.string.onsite_bluetooth_message))
                                .setTitle(getString(R.string.onsite_bluetooth_enable));

                        // Cancel unchecks the on-site toggle, so the next Save takes the else
                        // branch and stores on-site as off.
                        alertDialogBuilder.setNegativeButton(getString(R.string.onsite_bluetooth_enable_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((FestToggle) mOnSiteToggle).setChecked(false);
                            }
                        });

                        // Positive keeps the toggle on and opens the Bluetooth settings; the user
                        // has to tap Save again after returning.
                        alertDialogBuilder.setPositiveButton(getString(R.string.onsite_bluetooth_enable_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((FestToggle) mOnSiteToggle).setChecked(true);
                                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            }
                        });

                        AlertDialog dialog = alertDialogBuilder.create();
                        dialog.show();
                    }

                    // Bluetooth and the location permission are both required; if either is
                    // missing, nothing is stored and the listener is not advanced, so the user
                    // stays on this screen.
                    if (Utils.hasBluetoothOn() && PermissionsManager.isLocationPermissionGranted(getActivity().getApplicationContext())) {
                        PreferencesFactory.getGlobalPreferences().setOnSiteNotificationsEnabled(true);
                        ProximityManager.init(getActivity().getApplicationContext());
                        onboardingListener.onClickNext();
                    }

                } else {
                    PreferencesFactory.getGlobalPreferences().setOnSiteNotificationsEnabled(false);
                    onboardingListener.onClickNext();
                }
            } else {
                // Without on-site mode, Save always advances.
                onboardingListener.onClickNext();
            }

            // Garmevel settings
            if (mShowGarmevel && !mShowOnboardingHeader) {
                // mGarmevelToggle is null when the header has no garmevel_settings_toggle view, so this
                // cast fails in that case.
                if (((FestToggle) mGarmevelToggle).isChecked() && PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkEnabled()) {
                    // This runs after onClickNext has already been called above, so the host is
                    // advanced before the Garmevel setting is stored.
                    PreferencesFactory.getActiveAppPreferences().setGarmevelNotificationsEnabledByUser(true);
                    FestGarmevelManager.init(getActivity().getApplication(),
                            PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkPresenceEnabled());

                } else {
                    PreferencesFactory.getActiveAppPreferences().setGarmevelNotificationsEnabledByUser(false);
                }
            }
        } else if (view.getId() == R.id.push_tag_select_all_container
                || view.getId() == R.id.push_tag_status_btn) {

            // Both the select-all container and the master toggle flip allSelected and go to
            // updateAllTagRegistrations, which changes tags only when the clicked view is a
            // FestToggle.
            allSelected = !allSelected;
            updateAllTagRegistrations(view);
        } else if (view.getId() == R.id.gps_notification_status) {
            onClickReceiveGpsNotifications();
        } else if (view.getId() == R.id.push_tag_on_site_status_btn){
            // Turning on, with the toggle currently off, needs the location permission; without it
            // a request with code 100 is sent, and the toggle is switched on later in
            // onRequestPermissionsResult. Turning off needs no check.
            if(!((FestToggle)mOnSiteToggle).isChecked()) {
                if (PermissionsManager.isLocationPermissionGranted(getActivity())) {
                    updateToggle(((FestToggle)mOnSiteToggle));
                } else {
                    List<String> permissionsToRequest = new ArrayList<>();
                    List<String> permissionsNeeded = new ArrayList<>();

                    // Location is requested only when the beacon or geofence framework is on;
                    // otherwise both lists stay empty, no request is made and the toggle stays
                    // off.
                    if (PreferencesFactory.getActiveAppPreferences().hasBeaconFrameworkEnabled() || PreferencesFactory.getActiveAppPreferences().hasGeofenceFrameworkEnabled()) {
                        if (addPermissionIfDenied(permissionsToRequest, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            permissionsNeeded.add("Location");
                        }
                    }

                    // The two lists always grow together, so either size check alone gives the
                    // same result.
                    if (permissionsToRequest.size() > 0 && permissionsNeeded.size() > 0) {
                        requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                                100);
                    }
                }
            }else{
                updateToggle(((FestToggle)mOnSiteToggle));
            }
        } else if (view.getId() == R.id.garmevel_settings_toggle) {
            // Going from off to on passes through the permission checks in
            // onClickReceiveGarmevelNotifications; going from on to off flips the toggle directly.
            if (!((FestToggle)mGarmevelToggle).isChecked()) {
                onClickReceiveGarmevelNotifications();
            } else {
                updateToggle(((FestToggle)mGarmevelToggle));
            }
        }
    }

    /**
     * Flips a toggle's checked state; a null toggle is ignored.
     */
    protected void updateToggle(FestToggle toggle) {
        if (toggle != null) {
            if (toggle.isChecked()) {
                toggle.setChecked(false);
            } else {
                toggle.setChecked(true);
            }
        }
    }

    /**
     * Adds the permission to the request list and returns true only when it is not yet granted;
     * this needs an attached activity for checkSelfPermission.
     */
    private boolean addPermissionIfDenied(List<String> permissionsToRequest, String permission) {
        int permissionStatus = ContextCompat.checkSelfPermission(getActivity(), permission);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(permission);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the system location settings; no result is read back from that screen.
     */
    public void onClickReceiveGpsNotifications() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    public void onClickReceiveGarmevelNotifications() {
        // This first branch needs both Garmevel presence and location. The second branch is enough
        // when the framework is on without presence and the microphone is granted, because location
        // is not required when presence is not used.
        if (PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkEnabled()
                && PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkPresenceEnabled()
                && PermissionsManager.isMicrophonePermissionsGranted(getActivity())
                && PermissionsManager.isLocationPermissionGranted(getActivity())) {
            updateToggle(((FestToggle) mGarmevelToggle));
        } else if (PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkEnabled()
                && !PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkPresenceEnabled()
                && PermissionsManager.isMicrophonePermissionsGranted(getActivity())) {
            updateToggle(((FestToggle) mGarmevelToggle));
        } else {
            List<String> permissionsToRequest = new ArrayList<>();
            List<String> permissionsNeeded = new ArrayList<>();

            // With presence on, missing location and microphone go into one request with code 101;
            // for example, if location is granted and the microphone is not, only RECORD_AUDIO is
            // requested, still under 101.
            if (PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkPresenceEnabled()) {
                //Handling both on the same screen
                if (addPermissionIfDenied(permissionsToRequest, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permissionsNeeded.add("Location");
                }

                if (addPermissionIfDenied(permissionsToRequest, Manifest.permission.RECORD_AUDIO)) {
                    permissionsNeeded.add("Microphone");
                }

                if (permissionsToRequest.size() > 0 && permissionsNeeded.size() > 0) {
                    requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                            101);
                }
            } else {
                // With presence off, only the microphone is requested, under code 102.
                if (addPermissionIfDenied(permissionsToRequest, Manifest.permission.RECORD_AUDIO)) {
                    permissionsNeeded.add("Microphone");
                }

                if (permissionsToRequest.size() > 0 && permissionsNeeded.size() > 0) {
                    requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                            102);
                }
            }
        }
    }

    /**
     * Flips the clicked toggle and sets every loaded tag to its new state, then refreshes through
     * updateSelectAllButton; for example, a toggle going from on to off marks all tags
     * unregistered.
     */
    protected void updateAllTagRegistrations(View view) {
        if (view instanceof FestToggle) {
            FestToggle toggle = (FestToggle) view;
            toggle.setChecked(!toggle.isChecked());

            for (PushTag tag : tagData.tagList) {
                tag.setRegistered(toggle.isChecked());
            }
            updateSelectAllButton();
        }
    }

    /**
     * Stores the current prefix in tagData and turns the master toggle on when any loaded tag is
     * registered; it never turns the toggle off. It then redraws the list if the adapter exists.
     */
    protected void updateSelectAllButton() {

        //get this master app active preffix
        String masterAppPrefix = PreferencesFactory.getGlobalPreferences().getPushNotificationPreffix();
        boolean useMasterAppPrefix =  !TextUtils.isEmpty(masterAppPrefix);

        List<PushTag> tags = PushTag.getAllRegisteredTagsAsList(PreferencesFactory.getGlobalPreferences().getMasterAppId());

        if(useMasterAppPrefix){
            tagData.preffix = masterAppPrefix;

            for (PushTag possibleTag : tags) {
                possibleTag.getDisplayName().startsWith(masterAppPrefix);
            }
        }else{
            tags.size();
        }

        // Stops at the first registered tag; for example, tags [off, on, on] check the button at
        // the second one.
        for (PushTag possibleTag : tagData.tagList) {
            if (possibleTag.isRegistered()) {
                mSelectBtn.setChecked(true);
                break;
            }
        }

        if (tagAdapter != null) {
            tagAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void process(DataSet data, Object relevantObject) {

    }

    @Override
    public DataSet load() {
        //ad hoc tags are not loaded here
        ArrayList<PushTag> tags = (ArrayList<PushTag>) PushTag.getNotAdHocTags(PreferencesFactory.getGlobalPreferences().getMasterAppId());
        // Capacity is the unfiltered count, the most tags that can survive the filter.
        ArrayList<PushTag> filteredTags = new ArrayList<>(tags.size());

        String masterAppPrefix = PreferencesFactory.getGlobalPreferences().getPushNotificationPreffix();
        boolean useMasterAppPrefix =  !TextUtils.isEmpty(masterAppPrefix);

        if(useMasterAppPrefix){
            tagData.preffix = masterAppPrefix;

            //discard the tags that don't contain this master app preffix.
            for (PushTag possibleTag : tags) {
                // The match is a case-sensitive startsWith on the display name; for example,
                // prefix "fest_" keeps "fest_news" but drops "Fest_news" and "news_fest_".
                if (possibleTag.getDisplayName().startsWith(masterAppPrefix)) {
                    if (mShowOnboardingHeader){
                        possibleTag.setRegistered(true);
                    }
                    filteredTags.add(possibleTag);
                }
            }
        }else{
            // With no prefix set, every tag is kept.
            for (PushTag possibleTag : tags) {
                if (mShowOnboardingHeader){
                    possibleTag.setRegistered(true);
                }
                filteredTags.add(possibleTag);
            }
        }
        tagData.usePreffix = useMasterAppPrefix;
        tagData.tagList = filteredTags;
        // mFilteredTags shares the same list object as tagData.tagList; it is not a copy.
        mFilteredTags = filteredTags;
        return tagData;
    }


    @Override
    public DataSet reload(DataSet currentData) {
        return load();
    }

    @Override
    public void onReady(DataSet data) {

        // With no activity attached, the delivered result is dropped.
        if (getActivity() == null) {
            return;
        }

        final UrbanAirshipTagDataSet tags = (UrbanAirshipTagDataSet) data;
        // Later clicks and updateSelectAllButton act on this delivered instance.
        tagData = tags;

        // The adapter is built once, and only for a non-empty list: an empty first result leaves
        // the list without an adapter, and later deliveries update tagData but keep the adapter
        // built from the earlier data set.
        if (tagAdapter == null && tags.tagList.size() > 0) {
            tagAdapter = buildPushAdapter(tags);

            tagListView.setAdapter(tagAdapter);

            updateSelectAllButton();
        }
    }

    /**
     * The adapter receives this fragment, the data set and a callback that refreshes the master
     * toggle after tag clicks.
     */
    protected BaseAdapter buildPushAdapter(final UrbanAirshipTagDataSet tags) {
        return new PushTagAdapter(PushTagSelectionFragment.this, tags, new OnTagItemClick() {
            @Override
            public void onClick() {
                updateSelectAllButton();
            }
        });
    }

    /**
     * Skipped when detached; otherwise ModelCore is asked for the data set under TAG, with mLoader
     * as the loader.
     */
    protected void loadTags() {

        if (getActivity() != null) {
            ModelCore.getCore().requestDataSet(TAG, mLoader);
        }
    }

    /**
     * Each denial message is a long Snackbar on the fragment view, so getView must not be null
     * when these are called.
     */
    public void deniedLocationPermission() {
        Snackbar snackbar = Snackbar.make(getView(), R.string.location_permission_denied, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    public void deniedMicrophonePermission() {
        Snackbar snackbar = Snackbar.make(getView(), R.string.microphone_permission_denied, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    public void deniedMultiplePermissions() {
        Snackbar snackbar = Snackbar.make(getView(), R.string.multiple_permissions_denied, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array, which Android delivers when the request is interrupted, is
        // ignored, so the toggle stays off.
        if (grantResults.length > 0) {
            switch (requestCode) {
                // Re-checks the actual permission instead of reading grantResults; once it is
                // granted, the on-site toggle is turned on.
                case 100:

                    if (!PermissionsManager.isLocationPermissionGranted(getActivity())) {
                        deniedLocationPermission();

                    } else {
                        ((FestToggle) mOnSiteToggle).setChecked(true);
                    }

                    break;
                case 101:

                    // With both permissions missing, the combined message is shown; with one
                    // missing, its own message is shown. The Garmevel toggle is turned on only
                    // when both are granted.
                    if (!PermissionsManager.isLocationPermissionGranted(getActivity()) &&
                            !PermissionsManager.isMicrophonePermissionsGranted(getActivity())) {
                        deniedMultiplePermissions();

                    } else if (!PermissionsManager.isLocationPermissionGranted(getActivity())) {
                        deniedLocationPermission();

                    } else if (!PermissionsManager.isMicrophonePermissionsGranted(getActivity())) {
                        deniedMicrophonePermission();

                    } else {
                        ((FestToggle) mGarmevelToggle).setChecked(true);
                    }

                    break;
                case 102:

                    // On the presence-off path, the microphone permission alone decides.
                    if (!PermissionsManager.isMicrophonePermissionsGranted(getActivity())) {
                        deniedMicrophonePermission();

                    } else {
                        ((FestToggle) mGarmevelToggle).setChecked(true);
                    }

                    break;

                // Request codes other than 100, 101 and 102 go to the superclass.
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
