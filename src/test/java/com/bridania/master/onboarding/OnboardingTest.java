/*
 * Robolectric tests that walk the first-run onboarding pager through location, on-site
 * notifications, tone, social login, sharing, live story and push tags, ending in the landing
 * screen. Before every test, setUp copies the sharing fixtures into StandIn.DATA and calls
 * StartHost.pointAtStandIn(). It also installs an https handler for Facebook SDK graph calls,
 * clears any Facebook token and creates the schedule and lineup tables. Tests start the activity,
 * move with goTo() one page at a time, answer permission requests through answerLocation() and log
 * in through logIn(), which sets an access token. Shared rows are checked by querying the backend
 * with rows(), and asynchronous work is polled with await().
 */
package com.bridania.master.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.StandIn;
import com.bridania.master.StartHost;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.facebook.FacebookFragment;
import com.bridania.master.livestory.LiveStorySetupFragment;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.push.PushTagSelectionFragment;
import com.bridania.master.view.FestToggle;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private Application app;
    /**
     * Kept so tests can pause and resume the activity, as when it comes back from another screen.
     */
    private ActivityController<OnboardingActivity> controller;
    private OnboardingActivity onboarding;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the ModelCore cache keeps data sets such as the friends list from carrying over
        // between tests.
        ModelCore.purgeCache();
        // friends.json and objects.json go from the test resources to StandIn.DATA/sharing,
        // replacing any copy already there.
        for (String file : new String[]{"friends.json", "objects.json"}) {
            File target = new File(StandIn.DATA, "sharing/" + file);
            target.getParentFile().mkdirs();
            try (InputStream in = getClass().getResourceAsStream("/sharing/" + file)) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Installed before the SDK is initialized, so the SDK's https connections go through the
        // handler set in graphConnections().
        graphConnections();
        FacebookFragment.initializeSdk();
        StartHost.pointAtStandIn();
        AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
        // No token at the start, so each test begins logged out unless it calls logIn().
        AccessToken.setCurrentAccessToken(null);
        // A live story URL on the StandIn host gives the pager its live story page. One test
        // clears it to take the path without one.
        prefs.setLiveStoryUrl(StandIn.http() + "/livestory/index.html");
        // The user's schedule and the app's lineup, as the lineup area keeps them.
        exec(DatabaseFactory.getUserDatabase(), "CREATE TABLE IF NOT EXISTS ScheduledEvents(EventId INTEGER PRIMARY KEY,"
                + " Flag INTEGER, FlagTime INTEGER, IsDirty INTEGER)");
        // Events holds the lineup that the shared schedule is drawn from. IF NOT EXISTS lets setUp
        // run against a database that already has these tables.
        exec(DatabaseFactory.getAppDatabase(), "CREATE TABLE IF NOT EXISTS Events(EventId INTEGER, EventTitle TEXT, StartTime INTEGER)");
        // Bluetooth starts off and the device reports BLE, so the on-site page's Bluetooth dialog
        // appears and its answer decides whether Bluetooth ends up enabled.
        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * The Facebook SDK asks every connection for chunked streaming, which Android's HTTP stack
     * ignores on a GET; the JDK's then wants to send a body, so graph connections allow one (the
     * JDK sends the GET as a POST, which the stand-in answers alike). Once per JVM.
     */
    static synchronized void graphConnections() throws Exception {
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call, so a system property records that it is done. synchronized keeps two
        // callers from both passing the check.
        if (System.getProperty("graph.connections") != null) {
            return;
        }
        System.setProperty("graph.connections", "set");
        // Made before the factory is installed, so it keeps the JDK's own https handler. A URL
        // built with it as context and an https spec reuses that handler, so opening the
        // connection does not come back into this factory.
        final URL jdkHttps = new URL("https://localhost/");
        // Returning null for every protocol except https leaves the JDK's default handlers in
        // place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                URLConnection connection = new URL(jdkHttps, url.toString()).openConnection();
                // Only hosts whose name starts with graph. get doOutput. Every other https
                // connection is returned unchanged.
                connection.setDoOutput(url.getHost().startsWith("graph."));
                return connection;
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls done up to 500 times at 10 ms each, about 5 seconds, idling the main looper between
     * checks. It then asserts the condition one last time, so a condition that never holds fails
     * with "timed out".
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", done.call());
    }

    /** The user's login as the Facebook login screen would leave it. */
    static void logIn() {
        logIn("me-1");
    }

    /**
     * The token carries public_profile and user_friends with the SDK's application id. Its
     * remaining five arguments are null.
     */
    static void logIn(String userId) {
        AccessToken.setCurrentAccessToken(new AccessToken("token-me", FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "user_friends"), null, null, null, null, null));
    }

    private void start() {
        // setup() takes the activity through create, start, post-create, resume and visible.
        // Idling then runs whatever the first page posted.
        controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        onboarding = controller.get();
        idle();
    }

    private ViewPager pager() {
        return (ViewPager) onboarding.findViewById(R.id.onboarding_pager);
    }

    private Fragment page() {
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(pager().getCurrentItem());
    }

    private void goTo(Class<?> type) {
        // Finds the first adapter position that holds a fragment of the given type, then moves
        // toward it.
        for (int i = 0; i < pager().getAdapter().getCount(); i++) {
            if (type.isInstance(((FragmentPagerAdapter) pager().getAdapter()).getItem(i))) {
                // One page at a time, as a swipe goes.
                while (pager().getCurrentItem() != i) {
                    // Each step moves one position toward i and idles, so every page in between
                    // becomes current in turn. A type with no page ends in an AssertionError.
                    pager().setCurrentItem(pager().getCurrentItem() + (pager().getCurrentItem() < i ? 1 : -1));
                    idle();
                }
                return;
            }
        }
        throw new AssertionError("no page " + type);
    }

    private <T extends View> T view(int id) {
        // The generic return lets callers assign the result to any View subtype without a cast. A
        // wrong type fails with ClassCastException at the assignment.
        return page().getView().findViewById(id);
    }

    private void click(int id) {
        // Idling after the click lets work posted by the click run before the test checks
        // anything.
        view(id).performClick();
        idle();
    }

    private boolean checked(int id) {
        return ((FestToggle) view(id)).isChecked();
    }

    /** Answers the location request that the page made, as the user would, through the system's result. */
    private void answerLocation(boolean grant) throws Exception {
        // Expects fine location as the first permission in the last request the activity made.
        // Only that one result is sent back.
        ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        if (grant) {
            // Granting in the shadow as well keeps later permission checks in line with a granted
            // answer.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // dispatchRequestPermissionsResult is private in Activity, so reflection delivers the
        // result the way the platform does, reaching the fragment that asked.
        Method dispatch = android.app.Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(onboarding, request.requestCode, result);
        idle();
    }

    /** A tap on the Facebook toggle starts the login screen; the host logs in and returns. */
    private void logInThrough(int toggleId) {
        // The click must start FacebookActivity. The test then sets the token itself instead of
        // running that screen.
        click(toggleId);
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        logIn();
        // Pausing and resuming takes the activity through the same callbacks as returning from the
        // login screen.
        controller.pause().resume();
        idle();
    }

    /** The user's rows of a class at the sharing stand-in. */
    static JSONArray rows(String className) throws Exception {
        // Queries rows for me-1, the id that logIn() uses by default.
        return rows(className, "me-1");
    }

    static JSONArray rows(String className, String userId) throws Exception {
        // The where filter is JSON matching userId, URL-encoded into the query string. The request
        // carries an application id header, reads the whole body with \A as the delimiter so that
        // next() returns everything, and returns the results array.
        String where = URLEncoder.encode("{\"userId\":\"" + userId + "\"}", "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.http() + "/parse/classes/" + className
                + "?where=" + where).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "test");
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("results");
        }
    }

    @Test
    public void firstRunGoesThroughThePagesInOrderAndOpensTheLandingScreen() throws Exception {
        start();
        assertTrue(page() instanceof LocationSetupFragment);
        // The location toggle starts on. Continue asks for location, and a granted answer moves to
        // the on-site page.
        assertTrue(checked(R.id.location_toggle));
        click(R.id.location_continue_btn);
        answerLocation(true);

        assertTrue(page() instanceof OnsiteNotificationSetupFragment);
        assertTrue(checked(R.id.onboarding_onsite_notification_toggle));
        click(R.id.onboarding_onsite_notification_next_btn);
        // Next on the on-site page shows a Bluetooth dialog. Accepting it and advancing the clock
        // a second lets Bluetooth come on and the on-site setting be stored.
        AlertDialog bluetooth = ShadowAlertDialog.getLatestAlertDialog();
        bluetooth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(PreferencesFactory.getGlobalPreferences().isOnSiteNotificationsEnabled());
        // The wait for Bluetooth keeps off the main thread, whose priority stays.
        assertEquals(0, Process.getThreadPriority(Process.myTid()));
        // After the toast confirming Bluetooth, the pager is expected on the tone page.
        await(() -> app.getString(R.string.onsite_bluetooth_enabled).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(page() instanceof GarmevelSetupFragment);
        // The tone toggle is switched before Next, and Next then moves on with no microphone
        // request to answer.
        click(R.id.onboarding_garmevel_toggle);
        click(R.id.onboarding_garmevel_next_btn);

        assertTrue(page() instanceof SocialSetupFragment);
        assertFalse(checked(R.id.social_facebook_status_btn));
        // Logging in on the social page turns its Facebook toggle on. Saving moves to sharing,
        // whose Facebook toggle is then already on.
        logInThrough(R.id.social_facebook_status_btn);
        assertTrue(checked(R.id.social_facebook_status_btn));
        click(R.id.social_save_btn);

        assertTrue(page() instanceof SharingSetupFragment);
        assertTrue(checked(R.id.onboarding_share_fb_toggle));
        click(R.id.onboarding_share_setup_continue_btn);

        assertTrue(page() instanceof LiveStorySetupFragment);
        // Once logged in, the live story page shows Continue.
        assertEquals(View.VISIBLE, view(R.id.continue_btn).getVisibility());
        click(R.id.continue_btn);

        assertTrue(page() instanceof PushTagSelectionFragment);
        // Onboarding counts as complete only after the push tag page is saved. Saving starts the
        // landing activity named in resources and finishes onboarding.
        assertFalse(PreferencesFactory.getGlobalPreferences().isOnboardingComplete());
        click(R.id.push_tag_save_btn);

        assertTrue(PreferencesFactory.getGlobalPreferences().isOnboardingComplete());
        Intent landing = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(onboarding.getString(R.string.launch_landing_activity), landing.getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void facebookLoginAndLogoutOnTheSocialPageChangeWhatTheOtherPagesShow() throws Exception {
        start();
        goTo(SocialSetupFragment.class);
        logInThrough(R.id.social_facebook_status_btn);
        // The login is stored in the social preferences, and the other pages reflect it: schedule
        // sharing is enabled and the live story page has no skip button.
        assertTrue(PreferencesFactory.getActiveSocialPreferences().isFacebookLoggedIn());

        goTo(SharingSetupFragment.class);
        assertTrue(checked(R.id.onboarding_share_fb_toggle));
        assertTrue(view(R.id.onboarding_share_schedule_toggle).isEnabled());
        goTo(LiveStorySetupFragment.class);
        assertEquals(View.GONE, view(R.id.skip_button).getVisibility());

        goTo(SocialSetupFragment.class);
        // A second tap logs out: the toggle turns off, the token is cleared and the stored login
        // state goes false.
        click(R.id.social_facebook_status_btn);
        assertFalse(checked(R.id.social_facebook_status_btn));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(PreferencesFactory.getActiveSocialPreferences().isFacebookLoggedIn());

        goTo(SharingSetupFragment.class);
        // Logged out, sharing shows its Facebook toggle off, location sharing disabled, the
        // schedule label in italic and the empty-friends view. The live story page offers skip and
        // a Facebook login button.
        assertFalse(checked(R.id.onboarding_share_fb_toggle));
        assertFalse(view(R.id.onboarding_share_location_toggle).isEnabled());
        assertEquals(Typeface.ITALIC, ((TextView) view(R.id.onboarding_share_schedule_toggle_text)).getTypeface().getStyle());
        assertEquals(View.VISIBLE, view(R.id.onboarding_share_friends_empty).getVisibility());
        goTo(LiveStorySetupFragment.class);
        assertEquals(View.VISIBLE, view(R.id.skip_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.facebook_login_btn).getVisibility());
    }

    @Test
    public void sharingTogglesAreStoredAtTheBackendAndFriendsWhoShareAreListed() throws Exception {
        // Three lineup events, 101 to 103, each get a schedule row. Only 101 has Flag 1, and it is
        // the only id expected in the shared schedule.
        for (long id = 101; id <= 103; id++) {
            ContentValues event = new ContentValues();
            event.put("EventId", id);
            event.put("StartTime", id);
            DatabaseFactory.getAppDatabase().insert("Events", event);
            ContentValues scheduled = new ContentValues();
            scheduled.put("EventId", id);
            scheduled.put("Flag", id == 101 ? 1 : 0);
            DatabaseFactory.getUserDatabase().insert("ScheduledEvents", scheduled);
        }
        // A stored position and a granted permission let location sharing switch on at once,
        // sending longitude -74.0.
        PreferencesFactory.getGlobalPreferences().setLatitude(40.7);
        PreferencesFactory.getGlobalPreferences().setLongitude(-74.0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Logging in before start means the sharing page opens already logged in.
        logIn();
        start();
        goTo(SharingSetupFragment.class);

        click(R.id.onboarding_share_schedule_toggle);
        click(R.id.onboarding_share_location_toggle);
        assertTrue(checked(R.id.onboarding_share_schedule_toggle));
        assertTrue(checked(R.id.onboarding_share_location_toggle));
        // The test polls until each class holds one row for me-1.
        await(() -> rows("SharedSchedule").length() == 1 && rows("SharedLocation").length() == 1);
        assertEquals("[101]", rows("SharedSchedule").getJSONObject(0).getJSONArray("event_ids").toString());
        assertEquals(-74.0, rows("SharedLocation").getJSONObject(0).getJSONObject("location").getDouble("longitude"), 0);

        RecyclerView friends = view(R.id.onboarding_share_friends_list);
        // The adapter is set once friends load. Measuring and laying out at 1000 by 300 makes the
        // RecyclerView create its row views, so they can be read.
        await(() -> friends.getAdapter() != null);
        friends.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        friends.layout(0, 0, 1000, 300);
        // The fixture gives two friends: Adam with no location mark and a count of 2 events, and
        // zoe with a location mark and no count.
        assertEquals(2, friends.getAdapter().getItemCount());
        assertFriend(friends.getChildAt(0), "Adam", View.GONE, "2 events");
        assertFriend(friends.getChildAt(1), "zoe", View.VISIBLE, null);

        // Turning schedule sharing off removes that row, while the location row stays.
        click(R.id.onboarding_share_schedule_toggle);
        assertFalse(checked(R.id.onboarding_share_schedule_toggle));
        await(() -> rows("SharedSchedule").length() == 0);
        assertEquals(1, rows("SharedLocation").length());
    }

    @Test
    public void locationAndOnSitePagesFollowTheirTogglesOnDenialAndDecline() throws Exception {
        start();
        // A denied location turns the toggle off with a toast and keeps the page. The next tap,
        // with the toggle off, moves on.
        click(R.id.location_continue_btn);
        answerLocation(false);
        assertFalse(checked(R.id.location_toggle));
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof LocationSetupFragment);
        click(R.id.location_continue_btn);
        assertTrue(page() instanceof OnsiteNotificationSetupFragment);

        // With location granted, Next on the on-site page shows the Bluetooth dialog. Declining
        // turns the toggle off and stays; the next tap moves on with on-site notifications off and
        // Bluetooth still disabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.onboarding_onsite_notification_next_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(checked(R.id.onboarding_onsite_notification_toggle));
        assertTrue(page() instanceof OnsiteNotificationSetupFragment);
        click(R.id.onboarding_onsite_notification_next_btn);
        assertFalse(PreferencesFactory.getGlobalPreferences().isOnSiteNotificationsEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(page() instanceof GarmevelSetupFragment);
    }

    @Test
    public void theSharingAndLiveStoryPagesMayBeMarkedVisibleBeforeTheirViewsExist() {
        // As a pager's adapter marks its first page, before its transaction adds it.
        SharingSetupFragment.newInstance().setUserVisibleHint(true);
        // Neither fragment has a view yet, and the test passes as long as neither call throws.
        LiveStorySetupFragment.newInstance().setUserVisibleHint(true);
    }

    @Test
    public void friendsArrivingAfterOnboardingClosedAreDropped() throws Exception {
        logIn();
        start();
        goTo(SharingSetupFragment.class);
        SharingSetupFragment sharing = (SharingSetupFragment) page();
        // The activity is destroyed before the friends request is made, with the sharing fragment
        // itself as the loader.
        controller.pause().stop().destroy();
        // The friends the page asked for come in after the user has left.
        ModelCore.getCore().requestDataSet("facebookFriends", sharing);
        // About a second of polling lets the data set reach the destroyed page. The test passes if
        // nothing throws.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void withoutALiveStoryTheSharingPageLeadsToTheLastPageForPushTags() throws Exception {
        PreferencesFactory.getActiveAppPreferences().setLiveStoryUrl("");
        start();
        goTo(SharingSetupFragment.class);
        click(R.id.onboarding_share_setup_continue_btn);
        // Continue on sharing is expected to land on push tags, at the last pager position.
        assertTrue(page() instanceof PushTagSelectionFragment);
        assertEquals(pager().getAdapter().getCount() - 1, pager().getCurrentItem());
    }

    @Test
    public void aLoginFromTheLiveStoryPageArrivesThroughTheTokenAndThePagesShareOneFacebookFragment() throws Exception {
        start();
        goTo(LiveStorySetupFragment.class);
        // The login button on the live story page also starts FacebookActivity.
        click(R.id.facebook_login_btn);
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        logIn();
        // Unlike logInThrough, no pause and resume follow, so the page must pick up the login from
        // the token change alone.
        idle();
        assertEquals(View.VISIBLE, view(R.id.continue_btn).getVisibility());
        assertEquals(View.GONE, view(R.id.facebook_login_btn).getVisibility());
        // Counting FacebookFragment instances in the fragment manager checks that the pages share
        // one instead of each adding its own.
        int facebookFragments = 0;
        for (Fragment f : onboarding.getSupportFragmentManager().getFragments()) {
            facebookFragments += f instanceof FacebookFragment ? 1 : 0;
        }
        assertEquals(1, facebookFragments);
    }

    @Test
    public void locationSharingWaitsForThePermissionAndStaysOffWhenDenied() throws Exception {
        // A separate user id keeps these rows apart from me-1's when they are counted.
        logIn("me-2");
        start();
        goTo(SharingSetupFragment.class);
        // Without the permission, the location toggle asks for it first. A denial leaves the
        // toggle off with a toast, and a grant on the second tap turns it on and stores a row.
        click(R.id.onboarding_share_location_toggle);
        answerLocation(false);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertFalse(checked(R.id.onboarding_share_location_toggle));
        click(R.id.onboarding_share_location_toggle);
        answerLocation(true);
        assertTrue(checked(R.id.onboarding_share_location_toggle));
        await(() -> rows("SharedLocation", "me-2").length() == 1);
    }

    private static void exec(Database db, String sql) {
        // Reading the count steps the cursor, so the statement runs before try-with-resources
        // closes the cursor.
        try (Cursor c = db.rawQuery(sql)) {
            c.getCount();
        }
    }

    private static void assertFriend(View row, String name, int locationMark, String events) {
        assertEquals(name, ((TextView) row.findViewById(R.id.onboarding_share_friend_name)).getText().toString());
        assertEquals(locationMark, row.findViewById(R.id.onboarding_share_friend_location).getVisibility());
        TextView count = row.findViewById(R.id.onboarding_share_friend_events);
        // The event count view must be hidden when events is null, and must show exactly that text
        // otherwise.
        assertEquals(events == null ? View.GONE : View.VISIBLE, count.getVisibility());
        if (events != null) {
            assertEquals(events, count.getText().toString());
        }
    }
}
