/*
 * Checks device push token registration: RegistrationIntentService stores a token and posts it
 * with the registered tags to registrationDevice, and GCMUtils sets a retry flag when a post fails
 * and clears it when a later check reposts. Its static lastRegistration and await helpers are
 * shared by the other push tests.
 */
package com.bridania.master.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bridania.master.StandIn;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.PushTag;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Path under the server host; StandIn.posted returns the bodies posted to it, newest last.
     */
    private static final String PATH = "/api/Fest.svc/registrationDevice";

    private final GlobalPreferences global = PreferencesFactory.getGlobalPreferences();

    @Before
    public void bundledPackageWithItsPushTags() throws Exception {
        global.setServerHost(StandIn.http());
        ModelCore.getCore().updateCoreData(RuntimeEnvironment.getApplication().getAssets().open("pkgs/12/eng/package.json"),
                DatabaseFactory.getAppDatabase(global.getMasterAppId()), true);
    }

    /** The last registration the stand-in took for this device, or null. */
    public static JSONObject lastRegistration() throws Exception {
        JSONArray bodies = StandIn.posted(PATH);
        // Walks the bodies from the end so the first match is the newest; bodies whose Udid is
        // another device's are skipped.
        for (int i = bodies.length() - 1; i >= 0; i--) {
            JSONObject body = new JSONObject(bodies.getString(i));
            if (body.getString("Udid").equals(PreferencesFactory.getGlobalPreferences().getDeviceId())) {
                return body;
            }
        }
        return null;
    }

    public static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 1000 times, with a 10 ms sleep and a main-looper idle between checks, about
        // ten seconds in all, then asserts the condition so a timeout fails the test instead of
        // returning quietly.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static boolean retry() {
        return PreferencesFactory.getActiveAppPreferences().getRetryPushRegistration();
    }

    @Test
    public void registrationStoresTheTokenAndPostsTheRegisteredTags() throws Exception {
        // Tag 2 is nycc_schedule, so the post must carry exactly that tag; the retry flag is set
        // first to show that a successful post clears it.
        PushTag.getTagFromId(2L).setRegistered(true);
        PreferencesFactory.getActiveAppPreferences().putRetryPushRegistration(true);

        // onHandleIntent is called directly on the created service, so it runs on the test thread.
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());

        String token = PreferencesFactory.getGCMPreferences().getGCMRegistrationId();
        assertFalse(token.isEmpty());
        await(() -> lastRegistration() != null && !retry());
        JSONObject body = lastRegistration();
        assertEquals(token, body.getString("DeviceToken"));
        assertEquals("[\"nycc_schedule\"]", body.getJSONArray("Tags").toString());
        assertTrue(body.getBoolean("Enabled"));
        assertEquals("gcm", body.getString("Service"));
        assertEquals(12, body.getInt("AppId"));
        assertTrue(PreferencesFactory.getActiveAppPreferences().postedPushTokenToCitizen());
    }

    @Test
    public void aRefusedPostIsRetriedOnTheNextCheckWithTheSameToken() throws Exception {
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());
        String token = GCMUtils.getRegistrationId();
        await(() -> lastRegistration() != null);

        // A host ending in /offline has the post refused, which must set the retry flag.
        global.setServerHost(StandIn.http() + "/offline");
        GCMUtils.postRegistration();
        await(RegistrationTest::retry);
        global.setServerHost(StandIn.http());
        PushTag.getTagFromId(1L).setRegistered(true);

        // The next check returns the stored token unchanged and reposts, now with nycc_news from
        // tag 1, then clears the flag.
        assertEquals(token, GCMUtils.checkAndRegisterGCMIfNeeded(RuntimeEnvironment.getApplication()));
        await(() -> !retry());
        assertEquals("[\"nycc_news\"]", lastRegistration().getJSONArray("Tags").toString());
        assertEquals(token, lastRegistration().getString("DeviceToken"));

        // A post that cannot reach the server is retried too.
        global.setServerHost("http://127.0.0.1:1");
        GCMUtils.postRegistration();
        await(RegistrationTest::retry);
    }

    @Test
    public void tagChoicesOutlastAPackageRefreshAndAdHocTagsAreNotOffered() throws Exception {
        PushTag.getTagFromId(1L).setRegistered(true);

        // Reloading runs the same load as setup; the registered flag on tag 1 must survive it.
        bundledPackageWithItsPushTags();

        assertEquals("[\"nycc_news\"]", PushTag.getAllRegisteredTagsAsJSONArray(12).toString());
        // Only the package's two tags are offered, the second being id 2, and id 99 resolves to no
        // tag.
        List<PushTag> offered = PushTag.getNotAdHocTags(12);
        assertEquals(2, offered.size());
        assertEquals(2, offered.get(1).getId());
        assertNull(PushTag.getTagFromId(99L));
    }
}
