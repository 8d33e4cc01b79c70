/*
 * Robolectric tests for the tone step of onboarding, GarmevelSetupFragment, and the permission
 * requests that its Next button makes. setUp denies the microphone, clears the live story URL,
 * opens OnboardingActivity and steps the pager forward until the tone page shows. Each test then
 * taps Next through next() and answers with answer(). It checks the stored preference, the status
 * reported by a ToneHost created for that test, and the page the pager lands on.
 */
package com.bridania.master.onboarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.view.FestToggle;
import com.garmevel.sdk.GarmevelManager.GARMEVEL_STATUS;
import com.garmevel.sdk.internal.ToneHost;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The tone page of the first-run onboarding, reached in OnboardingActivity. */
@RunWith(RobolectricTestRunner.class)
public class GarmevelSetupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
    /**
     * Created fresh before each test and closed in tearDown. Tests wait on its status() to reach
     * LISTENING.
     */
    private ToneHost host;
    private OnboardingActivity onboarding;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        host = new ToneHost();
        // Denying the microphone up front makes Next ask for it, unless a test grants it first.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        prefs.setLiveStoryUrl("");
        onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        pager = (ViewPager) onboarding.findViewById(R.id.onboarding_pager);
        // Steps one page at a time, idling after each step, until the current item is the tone
        // page.
        while (!(page() instanceof GarmevelSetupFragment)) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Object page() {
        // The item that the adapter gives for the current position is used as the page on screen,
        // and its view is searched for buttons.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** Taps Next and returns the permissions that the page then asks for. */
    private String[] next() {
        ((GarmevelSetupFragment) page()).getView().findViewById(R.id.onboarding_garmevel_next_btn).performClick();
        // Idling runs the work posted by the click before the last permission request is read.
        // With no request yet, an empty array is returned.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
        return request == null ? new String[0] : request.requestedPermissions;
    }

    /** The user's answer to the last request, delivered as the system delivers it. */
    private void answer(boolean grant) throws Exception {
        // Each requested permission is also granted in the shadow when grant is set, so checks
        // made after the callback agree with the answer.
        ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (grant) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The names and results go into the extras the platform uses for a permission result. The
        // private Activity.dispatchRequestPermissionsResult is invoked by reflection with the
        // request code, so the activity routes the answer to its fragment as it would a real
        // result.
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(onboarding, request.requestCode, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantingTheMicrophoneTurnsToneNotificationsOnStartsListeningAndMovesOn() throws Exception {
        // With the microphone denied, Next asks for RECORD_AUDIO alone.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, next());
        answer(true);

        assertTrue(prefs.isGarmevelNotificationsEnabledByUser());
        // The test waits for the host's status to reach LISTENING rather than reading it once.
        host.await(() -> host.status() == GARMEVEL_STATUS.LISTENING);
        assertTrue(page() instanceof SocialSetupFragment);
    }

    @Test
    public void withPresenceAGrantedMicrophoneStillAsksForLocation() throws Exception {
        // With presence on and the microphone already granted, fine location is the only
        // permission requested. The pager stays on the tone page until that request is answered.
        prefs.setGarmevelFrameworkPresenceEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, next());
        assertTrue(page() instanceof GarmevelSetupFragment);
        answer(true);

        assertTrue(prefs.isGarmevelNotificationsEnabledByUser());
        host.await(() -> host.status() == GARMEVEL_STATUS.LISTENING);
        assertTrue(page() instanceof SocialSetupFragment);
    }

    @Test
    public void aDenialTurnsTheToggleOffAndTheNextTapMovesOnWithNotificationsOff() throws Exception {
        next();
        // A denial is expected to switch the toggle off, show the denial snackbar and stay on the
        // page.
        answer(false);

        GarmevelSetupFragment page = (GarmevelSetupFragment) page();
        assertFalse(((FestToggle) page.getView().findViewById(R.id.onboarding_garmevel_toggle)).isChecked());
        assertEquals("Microphone permission denied", ((TextView) onboarding.findViewById(
                android.support.design.R.id.snackbar_text)).getText().toString());
        assertTrue(page() instanceof GarmevelSetupFragment);

        // With the toggle now off, the second Next moves on and leaves tone notifications off.
        next();
        assertFalse(prefs.isGarmevelNotificationsEnabledByUser());
        assertTrue(page() instanceof SocialSetupFragment);
    }
}
