/*
 * Drives the push tag page through onboarding and through the Settings tab of the social screen,
 * and checks what each Save leaves in the preferences and posts for registration. Setup clears the
 * model cache and loads the bundled package for pkgs/12, whose two tags the rows show: News
 * (nycc_news) and Schedule changes (nycc_schedule). Helpers find the visible page, lay out its
 * list so rows exist, read a row as "name=checked", and click with the main looper idled
 * afterwards, so posted work finishes before the next assertion. Posted tags come from
 * RegistrationTest.lastRegistration, so only the newest body for this device counts.
 */
package com.bridania.master.push;

import static com.bridania.master.push.gcm.RegistrationTest.await;
import static com.bridania.master.push.gcm.RegistrationTest.lastRegistration;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.StandIn;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.PushTag;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.onboarding.OnboardingActivity;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.push.gcm.RegistrationIntentService;
import com.bridania.master.social.SocialTabActivity;
import com.bridania.master.view.FestToggle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTagSelectionTest {

    /**
     * Read after each Save to see what the page stored; setup also points its server host at
     * StandIn.http().
     */
    private final GlobalPreferences global = PreferencesFactory.getGlobalPreferences();

    @Before
    public void bundledPackageWithItsPushTags() throws Exception {
        // Purging before the load keeps models cached by an earlier test from mixing with the
        // package loaded here.
        ModelCore.purgeCache();
        global.setServerHost(StandIn.http());
        ModelCore.getCore().updateCoreData(RuntimeEnvironment.getApplication().getAssets().open("pkgs/12/eng/package.json"),
                DatabaseFactory.getAppDatabase(global.getMasterAppId()), true);
    }

    /**
     * Runs every task queued on the main looper, so clicks, fragment transactions and callbacks
     * posted by the page have run before the caller checks anything.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the pager's page of this type, as a tap on its tab or the pages before it would. */
    private static PushTagSelectionFragment show(FragmentActivity host, ViewPager pager) {
        // Steps through the page indexes in order, idling after each move, and returns the first
        // PushTagSelectionFragment whose user-visible hint is set. A pager with no such page ends
        // in the AssertionError below. Calling it again on the same activity walks back from page
        // 0, which is how the tests check that rows survive leaving and returning.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            idle();
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                if (f instanceof PushTagSelectionFragment && f.getUserVisibleHint()) {
                    return (PushTagSelectionFragment) f;
                }
            }
        }
        throw new AssertionError("no push tag page");
    }

    private static ListView list(PushTagSelectionFragment page) {
        // ListView creates its child rows only during layout, so measuring and laying it out at
        // 480 by 800 pixels before each use makes getChildCount and getChildAt reflect the
        // adapter.
        ListView list = page.getView().findViewById(R.id.push_tag_list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String row(PushTagSelectionFragment page, int i) {
        View row = list(page).getChildAt(i);
        // Joins the row's label and toggle state, so the first row of a fresh onboarding page
        // reads "News=true".
        return ((TextView) row.findViewById(R.id.push_tag_row_name)).getText() + "="
                + ((FestToggle) row.findViewById(R.id.push_tag_row_toggle)).isChecked();
    }

    private static void tap(PushTagSelectionFragment page, int i) {
        // The click goes to the row view itself, not its toggle; the idle lets the page update the
        // toggle before it is read.
        list(page).getChildAt(i).performClick();
        idle();
    }

    private static void click(PushTagSelectionFragment page, int id) {
        page.getView().findViewById(id).performClick();
        idle();
    }

    private static String postedTags() throws Exception {
        // Returns the newest registration's Tags array as compact JSON text, such as
        // ["nycc_schedule"], or null before any post, so it can be compared to a literal inside
        // await.
        return lastRegistration() == null ? null : lastRegistration().getJSONArray("Tags").toString();
    }

    @Test
    public void tagsChosenInOnboardingAndInSettingsAreRegisteredAtTheServer() throws Exception {
        // setup() runs create, start and resume, so the pager and its pages exist before show()
        // walks them.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        PushTagSelectionFragment page = show(onboarding, onboarding.findViewById(R.id.onboarding_pager));
        await(() -> list(page).getChildCount() == 2);
        // The onboarding header holder is part of this page only in onboarding; the Settings part
        // below asserts the view is absent.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.push_tag_selection_header_onboarding_holder).getVisibility());
        assertEquals("News=true", row(page, 0));
        assertEquals("Schedule changes=true", row(page, 1));
        // Back to the first page and on again: the rows are still there.
        assertEquals(2, list(show(onboarding, onboarding.findViewById(R.id.onboarding_pager))).getChildCount());

        // Turning News off leaves only Schedule changes, so the expected post after Save is
        // ["nycc_schedule"].
        tap(page, 0);
        assertEquals("News=false", row(page, 0));
        click(page, R.id.push_tag_save_btn);

        assertTrue(global.isOnboardingComplete());
        // Save completes onboarding, starts the screen named by R.string.launch_landing_activity
        // and finishes the onboarding activity.
        Intent landing = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(onboarding.getString(R.string.launch_landing_activity), landing.getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
        // No token yet: Save started the registration service, which the host runs.
        Intent registration = shadowOf(onboarding).getNextStartedService();
        // Started services with no component are skipped until one aimed at a class turns up; it
        // must be RegistrationIntentService.
        while (registration.getComponent() == null) {
            registration = shadowOf(onboarding).getNextStartedService();
        }
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Robolectric only records started services, so the test runs the registration service
        // itself and then waits for its post.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        await(() -> "[\"nycc_schedule\"]".equals(postedTags()));

        SocialTabActivity social = Robolectric.buildActivity(SocialTabActivity.class).setup().get();
        PushTagSelectionFragment settings = show(social, social.getViewPager());
        // The page title of the current item confirms that show() stopped at the Settings tab.
        assertEquals("Settings", social.getViewPager().getAdapter().getPageTitle(social.getViewPager().getCurrentItem()));
        assertNull(settings.getView().findViewById(R.id.push_tag_selection_header_onboarding_holder));
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.push_tag_on_site_wrapper).getVisibility());
        await(() -> list(settings).getChildCount() == 2);
        // Settings reads back the choice saved during onboarding: News still off, Schedule changes
        // still on.
        assertEquals("News=false", row(settings, 0));
        assertEquals("Schedule changes=true", row(settings, 1));
        assertEquals(2, list(show(social, social.getViewPager())).getChildCount());

        // Flipping both rows swaps the choice, so the next post must carry only nycc_news and stay
        // enabled.
        tap(settings, 0);
        tap(settings, 1);
        click(settings, R.id.push_tag_save_btn);
        await(() -> "[\"nycc_news\"]".equals(postedTags()));
        assertTrue(lastRegistration().getBoolean("Enabled"));
    }

    @Test
    public void inSettingsTheMasterToggleSetsEveryTagAndSaveStoresItWithTheOnSiteRow() throws Exception {
        // Tag 1 (nycc_news) is marked registered and a token is stored up front, so the page opens
        // on an existing registration, with location granted as well.
        PushTag.getTagFromId(1L).setRegistered(true);
        PreferencesFactory.getGCMPreferences().putGCMRegistrationId("token-1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SocialTabActivity social = Robolectric.buildActivity(SocialTabActivity.class).setup().get();
        PushTagSelectionFragment settings = show(social, social.getViewPager());
        await(() -> list(settings).getChildCount() == 2);
        FestToggle all = settings.getView().findViewById(R.id.push_tag_status_btn);
        FestToggle onSite = settings.getView().findViewById(R.id.push_tag_on_site_status_btn);
        assertTrue(all.isChecked());
        assertTrue(onSite.isChecked());

        // Each click of the master toggle sets every row to the toggle's new state: off turns News
        // off, on turns both rows on, and the third click turns them all off again.
        click(settings, R.id.push_tag_status_btn);
        assertFalse(all.isChecked());
        assertEquals("News=false", row(settings, 0));
        click(settings, R.id.push_tag_status_btn);
        assertEquals("News=true", row(settings, 0));
        assertEquals("Schedule changes=true", row(settings, 1));
        click(settings, R.id.push_tag_status_btn);
        assertEquals("Schedule changes=false", row(settings, 1));
        click(settings, R.id.push_tag_on_site_status_btn);
        assertFalse(onSite.isChecked());

        // With every tag and on-site off, Save stores both switches as disabled and still posts a
        // registration, now with Enabled false and an empty Tags array.
        click(settings, R.id.push_tag_save_btn);
        assertFalse(global.arePushNotificationsEnabled());
        assertFalse(global.isOnSiteNotificationsEnabled());
        await(() -> lastRegistration() != null);
        assertFalse(lastRegistration().getBoolean("Enabled"));
        assertEquals("[]", postedTags());
    }

    @Test
    public void withBluetoothOffSaveOpensItsSettingsAndTheNextSaveTurnsOnSiteOn() throws Exception {
        // On-site starts off, so the click below turns it on and Save has to check Bluetooth.
        global.setOnSiteNotificationsEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SocialTabActivity social = Robolectric.buildActivity(SocialTabActivity.class).setup().get();
        PushTagSelectionFragment settings = show(social, social.getViewPager());
        click(settings, R.id.push_tag_on_site_status_btn);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        // With Bluetooth off, Save raises a dialog instead of storing on-site; its positive button
        // opens the system Bluetooth settings and on-site stays off.
        click(settings, R.id.push_tag_save_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(social).getNextStartedActivity().getAction());
        assertFalse(global.isOnSiteNotificationsEnabled());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Once Bluetooth is on, the same Save stores on-site as enabled.
        click(settings, R.id.push_tag_save_btn);
        assertTrue(global.isOnSiteNotificationsEnabled());
    }

    @Test
    public void withPresenceTheToneToggleAsksForLocationThoughTheMicrophoneIsGranted() {
        // Presence mode is switched on and only the microphone permission is granted.
        PreferencesFactory.getActiveAppPreferences().setGarmevelFrameworkPresenceEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SocialTabActivity social = Robolectric.buildActivity(SocialTabActivity.class).setup().get();
        PushTagSelectionFragment settings = show(social, social.getViewPager());

        // Tapping the tone toggle leaves it unchecked and asks for fine location alone, even
        // though audio permission is already held.
        click(settings, R.id.garmevel_settings_toggle);
        assertFalse(((FestToggle) settings.getView().findViewById(R.id.garmevel_settings_toggle)).isChecked());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(social).getLastRequestedPermission().requestedPermissions);
    }
}
