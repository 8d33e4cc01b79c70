/*
 * Runs the onboarding page where the user logs in to Facebook and opts in to sharing their
 * schedule and location with friends. Clicks on the toggles never flip the views directly: they
 * change login state or the sharing managers' stored flags, and refreshState then copies that
 * stored state back onto the toggles, labels and friends list. When logged in, refreshState asks
 * ModelCore for the "facebookFriends" data set with this fragment as the loader. load builds the
 * list of friends who share something, and onReady puts it in the horizontal list. Location
 * sharing needs fine location permission first, and the flag flips only once it is granted.
 * Continue logs one analytics event per toggle and calls the host's onClickNext.
 */
package com.bridania.master.onboarding;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.facebook.FacebookFragment;
import com.bridania.master.facebook.sharing.FacebookFriend;
import com.bridania.master.facebook.sharing.FacebookShareUtil;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.sharing.LocationShareManager;
import com.bridania.master.sharing.ScheduleShareManager;
import com.bridania.master.util.PermissionsManager;
import com.bridania.master.view.FestToggle;
import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SharingSetupFragment extends BaseFragment implements DataSet.DataSetLoader {

    /**
     * A horizontal list whose adapter is replaced in onReady each time a data set arrives.
     */
    private RecyclerView friendsList;
    /**
     * Shown in place of the list while the user is not logged in to Facebook.
     */
    private View friendsEmptyView;
    private TextView scheduleToggleText;
    private TextView locationToggleText;
    /**
     * These three toggles only mirror stored state; refreshState sets them after every change.
     */
    private FestToggle facebookToggle;
    private FestToggle locationToggle;
    private FestToggle scheduleToggle;
    /**
     * This holder and the location holder are hidden when their sharing feature is not available.
     */
    private View scheduleHolder;
    private View locationHolder;
    /**
     * Used for login and logout from the Facebook toggle.
     */
    private FacebookFragment facebookFragment;
    private OnboardingListener listener;

    public static SharingSetupFragment newInstance() {
        SharingSetupFragment fragment = new SharingSetupFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must be set before the continue button is tapped, because that path calls
        // listener.onClickNext().
        listener = castActivity(OnboardingListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_sharing_setup_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Horizontal and not reversed, so friends run left to right in the sorted order from load.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        friendsList = (RecyclerView) view.findViewById(R.id.onboarding_share_friends_list);
        friendsList.setLayoutManager(layoutManager);
        friendsList.setHorizontalScrollBarEnabled(false);
        friendsList.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        friendsEmptyView = view.findViewById(R.id.onboarding_share_friends_empty);
        facebookToggle = (FestToggle) view.findViewById(R.id.onboarding_share_fb_toggle);
        scheduleToggleText = (TextView) view.findViewById(R.id.onboarding_share_schedule_toggle_text);
        locationToggleText = (TextView) view.findViewById(R.id.onboarding_share_location_toggle_text);
        scheduleToggle = (FestToggle) view.findViewById(R.id.onboarding_share_schedule_toggle);
        locationToggle = (FestToggle) view.findViewById(R.id.onboarding_share_location_toggle);
        scheduleHolder = view.findViewById(R.id.onboarding_share_schedule_holder);
        locationHolder = view.findViewById(R.id.onboarding_share_location_holder);

        // Visibility is decided once per view creation and is not rechecked in refreshState.
        scheduleHolder.setVisibility(ScheduleShareManager.isSharingScheduleAvailable() ? View.VISIBLE : View.GONE);
        locationHolder.setVisibility(LocationShareManager.isSharingLocationAvailable() ? View.VISIBLE : View.GONE);

        facebookFragment = FacebookFragment.getInstance(getFragmentManager());

        registerForClickListener(new int[]{
            R.id.onboarding_share_setup_continue_btn,
            R.id.onboarding_share_fb_toggle,
            R.id.onboarding_share_location_toggle,
            R.id.onboarding_share_schedule_toggle
        });
        // The first sync of the views; onResume and setUserVisibleHint run it again later.
        refreshState();
    }

    @Override
    public void onClick(View v){
        int id = v.getId();

        if (id == R.id.onboarding_share_fb_toggle){
            // With no current access token it starts login; the toggles update on a later
            // refreshState call, while logout refreshes them at once.
            if (AccessToken.getCurrentAccessToken() == null) {
                facebookFragment.login();
            } else {
                facebookFragment.logout();
                refreshState();
            }
        } else if (id == R.id.onboarding_share_schedule_toggle){

            // Flips the stored flag, not the view; refreshState then reads the flag back into
            // scheduleToggle.
            ScheduleShareManager.setSharingSchedule(!ScheduleShareManager.isSharingSchedule());
            refreshState();
        } else if (id == R.id.onboarding_share_location_toggle){
            // Location sharing needs fine location permission; without it the flip waits for
            // onRequestPermissionsResult.
            if (PermissionsManager.isLocationPermissionGranted(getActivity())) {
                toggleLocationSharing();
            } else {
                requestLocationPermission();
            }
        } else if (id == R.id.onboarding_share_setup_continue_btn){
            // All three events use the share-schedule category, with on or off as the action, and
            // the label tells Facebook, schedule and location apart.
            if (facebookToggle.isChecked()) {
                AnalyticsManagerVersion4.trackEvent(getActivity(), getString(R.string.analytics_category_onboarding_share_schedule), getString(R.string.analytics_action_on), getString(R.string.analytics_label_facebook));
            } else {
                AnalyticsManagerVersion4.trackEvent(getActivity(), getString(R.string.analytics_category_onboarding_share_schedule), getString(R.string.analytics_action_off), getString(R.string.analytics_label_facebook));
            }

            if(scheduleToggle.isChecked()) {
                AnalyticsManagerVersion4.trackEvent(getActivity(), getString(R.string.analytics_category_onboarding_share_schedule), getString(R.string.analytics_action_on), getString(R.string.analytics_label_share_schedule_with_friends));
            } else {
                AnalyticsManagerVersion4.trackEvent(getActivity(), getString(R.string.analytics_category_onboarding_share_schedule), getString(R.string.analytics_action_off), getString(R.string.analytics_label_share_schedule_with_friends));
            }

            if(locationToggle.isChecked()) {
                AnalyticsManagerVersion4.trackEvent(getActivity(), getString(R.string.analytics_category_onboarding_share_schedule), getString(R.string.analytics_action_on), getString(R.string.analytics_label_share_location_with_friends));
            } else {
                AnalyticsManagerVersion4.trackEvent(getActivity(), getString(R.string.analytics_category_onboarding_share_schedule), getString(R.string.analytics_action_off), getString(R.string.analytics_label_share_location_with_friends));
            }


            listener.onClickNext();
        } else {
            super.onClick(v);
        }
    }

    public void requestLocationPermission() {
        if (!PermissionsManager.isLocationPermissionGranted(getActivity())) {
            // The request code must match the case in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION} , 123);
        }
    }

    private void toggleLocationSharing(){
        // Flips the stored flag; called directly when permission is held, or after a grant.
        LocationShareManager.setSharingLocation(!LocationShareManager.isSharingLocation());
        refreshState();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

    private void refreshState() {
        // Login state comes from the social preferences, not from the access token that onClick
        // checks.
        boolean facebookLoggedIn = PreferencesFactory.getActiveSocialPreferences().isFacebookLoggedIn();
        facebookToggle.setChecked(facebookLoggedIn);
        // While logged out, both sharing toggles are disabled and their labels are drawn in grey
        // italics.
        scheduleToggle.setEnabled(facebookLoggedIn);
        locationToggle.setEnabled(facebookLoggedIn);
        scheduleToggle.setChecked(ScheduleShareManager.getInstance().isSharingSchedule());
        locationToggle.setChecked(LocationShareManager.isSharingLocation());

        if (!facebookLoggedIn) {
            scheduleToggleText.setTextColor(getResources().getColor(R.color.divider_bg));
            scheduleToggleText.setTypeface(null, Typeface.ITALIC);
            locationToggleText.setTextColor(getResources().getColor(R.color.divider_bg));
            locationToggleText.setTypeface(null, Typeface.ITALIC);
        } else {
            scheduleToggleText.setTextColor(getResources().getColor(R.color.onboarding_info_text_color));
            scheduleToggleText.setTypeface(null, Typeface.NORMAL);
            locationToggleText.setTextColor(getResources().getColor(R.color.onboarding_info_text_color));
            locationToggleText.setTypeface(null, Typeface.NORMAL);
        }

        // Passes this fragment as the loader for the "facebookFriends" data set; the list gets its
        // content when onReady is called.
        if(PreferencesFactory.getActiveSocialPreferences().isFacebookLoggedIn()) {
            ModelCore.getCore().requestDataSet("facebookFriends", this);
            friendsList.setVisibility(View.VISIBLE);
            friendsEmptyView.setVisibility(View.GONE);
        } else {
            friendsList.setVisibility(View.GONE);
            friendsEmptyView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public DataSet load() {
        // The set starts empty and stays empty when the user is not logged in.
        SharingDataSet set = new SharingDataSet();

        if(PreferencesFactory.getActiveSocialPreferences().isFacebookLoggedIn()) {
            List<FacebookFriend> friends = FacebookShareUtil.retrieveFacebookFriends();
            // Compares the names lowercased with Locale.US, so the order is case-insensitive and
            // the same on any device locale.
            Collections.sort(friends, new Comparator<FacebookFriend>() {
                @Override
                public int compare(FacebookFriend lhs, FacebookFriend rhs) {
                    return lhs.name.toLowerCase(Locale.US).compareTo(rhs.name.toLowerCase(Locale.US));
                }
            });

            // eventsAttending below counts only the friend's schedule ids that appear in this
            // list.
            List eventIds = ModelQueries.getAllEvents(DatabaseFactory.getAppDatabase());
            for (FacebookFriend friend : friends) {
                //true only if location sharing is available and the friend shares a location
                boolean friendIsSharingLocation = LocationShareManager.isSharingLocationAvailable() && LocationShareManager.retrieveLocation(friend.id) != null;

                // -1 means schedule sharing is unavailable or the friend has no schedule; 0 or
                // more counts matches. Example: schedule ids 5, 9 and 12, with 5 and 12 in
                // eventIds, gives 2.
                int eventsAttending = -1;
                if (ScheduleShareManager.getInstance().isSharingScheduleAvailable()) {
                    if (ScheduleShareManager.getInstance().retrieveSchedule(friend.id) != null) {
                        eventsAttending = 0;
                        for (Long eventId : ScheduleShareManager.getInstance().retrieveSchedule(friend.id).event_ids) {
                            if (eventIds.contains(eventId)) eventsAttending++;
                        }
                    }
                }

                // Keeps a friend with a location or a schedule, whether or not those features are
                // available. Example: location unavailable but a schedule present adds the friend
                // with sharingLocation false.
                if (LocationShareManager.retrieveLocation(friend.id) != null || ScheduleShareManager.getInstance().retrieveSchedule(friend.id) != null) {
                    set.friends.add(new SharingFriend(friend, friendIsSharingLocation, eventsAttending));
                }
            }
        }

        return set;
    }

    @Override
    public DataSet reload(DataSet data) {
        // A null set triggers a fresh load; any existing set is returned unchanged.
        if(data == null) return load();
        else return data;
    }

    @Override
    public void process(DataSet data, Object query) {
        // Nothing to process.
    }

    @Override
    public void onReady(DataSet data) {
        // The friends can come in after the page has left its activity.
        if (getContext() == null) return;
        // The cast relies on the set having been built by load.
        SharingDataSet set = (SharingDataSet) data;
        // A new adapter is created for each delivery instead of updating the old one.
        friendsList.setAdapter(new SharingSetupFriendsAdapter(getContext(), set.friends));
    }

    /**
     * Holds the result of load; friends is package-visible and starts empty.
     */
    public static class SharingDataSet implements DataSet {
        List<SharingFriend> friends = new ArrayList<>();
    }

    /**
     * A non-static inner class, so every instance is tied to this fragment; eventsScheduled uses
     * -1 as described in load.
     */
    public class SharingFriend {
        public FacebookFriend facebookFriend;
        public boolean sharingLocation;
        public int eventsScheduled;

        public SharingFriend(FacebookFriend friend, boolean location, int schedule){
            facebookFriend = friend;
            sharingLocation = location;
            eventsScheduled = schedule;
        }
    }

    /* Refresh the toggles and friends list whenever this page becomes visible */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // The page may become visible in a pager without onResume firing, so state is refreshed
        // here too, once the view exists (onViewCreated refreshes it first).
        if(isVisibleToUser && getView() != null){
            refreshState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A grant flips location sharing; an empty grantResults array counts as a denial.
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleLocationSharing();
                } else {
                    // On denial the location sharing flag is left unchanged.
                    Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
