package com.bridania.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.POI;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.userdb.ArtistLike;
import com.bridania.master.userdb.MapPinItemSaved;
import com.bridania.master.userdb.ScheduledEvent;
import com.bridania.master.util.StartupTasks;
import com.bridania.master.util.Utils;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class, shadows = StartHost.ShadowAdvertisingIdClient.class,
        instrumentedPackages = "com.google.android.gms.ads.identifier")
public class StartTest {

    private static final String UPLOAD = "/api/Fest.svc/packet/post/";

    private final GlobalPreferences global = PreferencesFactory.getGlobalPreferences();

    @Before
    public void pointAtStandIn() {
        global.setServerHost(StandIn.http());
        StartHost.startFacebookSdk(RuntimeEnvironment.getApplication());
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** The last user data this device posted, or null. */
    private JSONObject lastUpload() throws Exception {
        try (Scanner in = new Scanner(new URL(StandIn.http() + "/standin/posted?path=" + UPLOAD).openStream(), "UTF-8")) {
            JSONArray bodies = new JSONArray(in.useDelimiter("\\A").next());
            for (int i = bodies.length() - 1; i >= 0; i--) {
                JSONObject body = new JSONObject(bodies.getString(i));
                if (body.getJSONObject("AllPackets").getJSONObject("UserInfo").getString("Udid").equals(global.getDeviceId())) {
                    return body;
                }
            }
            return null;
        }
    }

    private static void startupTasks() {
        new StartupTasks(RuntimeEnvironment.getApplication(), () -> { });
    }

    @Test
    public void aLaterStartPostsTheDirtyUserDataAndCleansTheRows() throws Exception {
        startupTasks();
        await(() -> !PreferencesFactory.getActiveAppPreferences().isFirstRun());
        assertNull(lastUpload());
        new ArtistLike(5).setLiked(true);
        new ScheduledEvent(9).setScheduled(true);
        global.setLatitude(40.75);
        global.setLongitude(-74.0);

        startupTasks();

        await(() -> lastUpload() != null);
        JSONObject upload = lastUpload();
        assertEquals(12, upload.getInt("AppId"));
        JSONObject packets = upload.getJSONObject("AllPackets");
        JSONObject like = packets.getJSONObject("Likes").getJSONArray("LikePackets").getJSONObject(0);
        assertEquals(5, like.getLong("ArtistId"));
        assertEquals(1, like.getInt("IsLike"));
        JSONObject scheduled = packets.getJSONObject("Schedule").getJSONArray("SchedulePackets").getJSONObject(0);
        assertEquals(9, scheduled.getLong("EventId"));
        assertEquals(1, scheduled.getInt("IsScheduled"));
        JSONObject device = packets.getJSONObject("UserDeviceInfo");
        assertEquals(StartHost.AD_ID, device.getString("GoogAdId"));
        assertEquals(40.75, device.getDouble("Latitude"), 0);
        Database user = DatabaseFactory.getUserDatabase();
        await(() -> ArtistLike.getDirtyArtists(user).isEmpty() && ScheduledEvent.getDirtyEvents(user).isEmpty());
    }

    @Test
    public void mapPinLikesAndMenuTriesGoOutFromTheirRowsAndAreCleanedToo() throws Exception {
        ContentValues pin = new ContentValues();
        pin.put(POI.KEY_MAP_PIN_ID, 1);
        pin.put(POI.KEY_IS_FAVORITED, 1);
        pin.put(POI.KEY_LIKED_TIME, 1000);
        pin.put(POI.KEY_IS_DIRTY, 1);
        DatabaseFactory.getAppDatabase().insert(POI.KEY_TABLE_NAME, pin);
        ContentValues tried = new ContentValues();
        tried.put("MenuItemId", 3);
        tried.put("Flag", 1);
        tried.put("FlagTime", 2000);
        tried.put("IsDirty", 1);
        DatabaseFactory.getUserDatabase().insert("MapPinItemsSaved", tried);

        Utils.executeSafely(new StartupTasks.UserDataUploadTask());

        await(() -> lastUpload() != null);
        JSONObject packets = lastUpload().getJSONObject("AllPackets");
        assertEquals("[{\"IsLike\":1,\"MapPinId\":1,\"PhoneDateUnix\":1000}]",
                packets.getJSONObject("MapPinLikes").getJSONArray("LikePackets").toString());
        assertEquals("[{\"MenuItemId\":3,\"IsTry\":1,\"PhoneDateUnix\":2000}]",
                packets.getJSONObject("MapPinItemTries").getJSONArray("TryPackets").toString());
        await(() -> POI.getAllDirtyMapPinItemIds(DatabaseFactory.getAppDatabase()).isEmpty()
                && MapPinItemSaved.getDirtyMapPins(DatabaseFactory.getUserDatabase()).isEmpty());
    }
}
