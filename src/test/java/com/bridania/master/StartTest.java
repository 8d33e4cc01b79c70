/*
 * Drives the app's start-up path under Robolectric against StandIn, whose HTTP host each test sets
 * as the server and whose DATA folder holds the packages it serves. A launch goes through
 * SplashPromoterActivity, which finishes and hands its intent to SplashAppActivity. From there the
 * tests follow onboarding, the landing screen, deep links, crash recovery and the upload of user
 * data. The helpers share the application, the global preferences and Robolectric's queue of
 * started activities, from which next takes one entry per call. Background work is awaited by
 * polling while the main looper idles, and files written for a test are deleted in a finally
 * block.
 */
package com.bridania.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.deeplink.DeepLinkActivity;
import com.bridania.master.lineup.LineupTabActivity;
import com.bridania.master.model.POI;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.onboarding.OnboardingActivity;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.userdb.ArtistLike;
import com.bridania.master.userdb.MapPinItemSaved;
import com.bridania.master.userdb.ScheduledEvent;
import com.bridania.master.util.StartupTasks;
import com.bridania.master.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Swaps the advertising-id client for StartHost's shadow, whose id the upload test reads back as
 * StartHost.AD_ID. The gms identifier package is listed as instrumented because Robolectric can
 * shadow only classes it instruments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.ShadowAdvertisingIdClient.class,
        instrumentedPackages = "com.google.android.gms.ads.identifier")
public class StartTest {

    /**
     * Path on StandIn where uploads of user data arrive; lastUpload reads the bodies posted here.
     */
    private static final String UPLOAD = "/api/Fest.svc/packet/post/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final GlobalPreferences global = PreferencesFactory.getGlobalPreferences();

    @Before
    public void pointAtStandIn() {
        // Runs before each test, so the app's downloads and uploads in these tests go to StandIn.
        global.setServerHost(StandIn.http());
        StartHost.startFacebookSdk(app);
    }

    private static AppPreferences prefs() {
        return PreferencesFactory.getActiveAppPreferences();
    }

    /** The class of the next activity that was started. */
    private String next() {
        // getNextStartedActivity removes the intent from the queue, so two calls return two
        // successive starts. With nothing started it returns null and this line throws.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** The launcher activity, started as the home screen starts it; it hands on at once. */
    private Intent launch(Intent intent) {
        // setup runs create, start and resume. The promoter must have finished itself and started
        // SplashAppActivity. That intent is returned so the caller can build the splash from it or
        // read the extras it carries.
        SplashPromoterActivity promoter = Robolectric.buildActivity(SplashPromoterActivity.class, intent).setup().get();
        assertTrue(promoter.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashAppActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** An uncaught exception on a thread of the app. */
    private static void crash() throws Exception {
        // The exception goes uncaught on a thread other than the main one, so it reaches the
        // default uncaught-exception handler, which the crash test expects to restart the app.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        thread.start();
        // Joining makes sure the handler has run before the caller checks which activity it
        // started.
        thread.join();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so
        // callbacks posted from background work get to run.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after the last round fails the test here.
        assertTrue(done.call());
    }

    /** The last user data this device posted, or null. */
    private JSONObject lastUpload() throws Exception {
        JSONArray bodies = StandIn.posted(UPLOAD);
        // Reads newest first, so with several uploads the latest from this device wins. Bodies
        // from other device ids are skipped, and null means none matched.
        for (int i = bodies.length() - 1; i >= 0; i--) {
            JSONObject body = new JSONObject(bodies.getString(i));
            if (body.getJSONObject("AllPackets").getJSONObject("UserInfo").getString("Udid").equals(global.getDeviceId())) {
                return body;
            }
        }
        return null;
    }

    /** The stand-in's package for the master app from now on: the given name and one news item. */
    private static File servePackage(String name) throws Exception {
        // App id 12 is the active app in these tests, so this is the package it downloads. For
        // example, servePackage("NYCC Day 2") makes the next applied download set the app name to
        // NYCC Day 2 and add news item 70.
        File file = new File(StandIn.DATA, "fest/packages/12.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"Settings\": {\"General\": {\"FestivalName\": \"" + name + "\"}},"
                + " \"News\": [{\"NewsId\": 70, \"NewsTitle\": \"Day 2\"}]}").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void startupTasks() {
        // Constructing StartupTasks starts the tasks. The empty callback ignores their completion,
        // so callers await the effect they need instead.
        new StartupTasks(app, () -> { });
    }

    @Test
    public void aFirstStartAppliesThePackageAndOpensOnboardingALaterOneTheLandingAfterTheSplashTime() throws Exception {
        // A launcher intent on a fresh install: the active app is already 12 when the splash is
        // handed the launch.
        Intent splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(12, global.getActiveAppId());

        Robolectric.buildActivity(SplashAppActivity.class, splash).setup();
        // Both must hold: the first-run flag clears once the package is applied, and the splash
        // then starts its next screen.
        await(() -> !prefs().isFirstRun() && shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(OnboardingActivity.class.getName(), next());
        // NYCC comes from the package applied on this first start, since no 12.json is served yet.
        assertEquals("NYCC", prefs().getAppName());

        global.setOnboardingCompleted(true);
        File download = servePackage("NYCC Day 2");
        try {
            // With onboarding done, a later launch with an empty intent goes through the promoter
            // again.
            Robolectric.buildActivity(SplashAppActivity.class, launch(new Intent())).setup();
            // Idling 100 ms short of the splash display time starts nothing. The next 100 ms
            // reaches the full time and opens the landing screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(prefs().getSplashDisplayTime() - 100));
            assertNull(shadowOf(app).peekNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(LineupTabActivity.class.getName(), next());
            // The served package is applied after the landing opens, so its name is awaited by
            // polling.
            await(() -> "NYCC Day 2".equals(prefs().getAppName()));
        } finally {
            download.delete();
        }
    }

    @Test
    public void aLaunchLinkHandsItsItemToTheSplashScreen() {
        // The link names artist 5, and the manifest must route this scheme to DeepLinkActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("nyccmobile://launch?ArtistId=5"));
        assertEquals(DeepLinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // create alone is enough for it to pass the link's data on to the launcher.
        Robolectric.buildActivity(DeepLinkActivity.class, link).create();
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(link.getData(), launcher.getData());

        Intent splash = launch(launcher);

        // The artist id travels as the string 5, tagged with the artist launch type, under the
        // extra names the app reads.
        assertEquals("SPECIAL_LAUNCH_ARTIST", splash.getStringExtra("SPEACIAL_LAUNCH"));
        assertEquals("5", splash.getStringExtra("SPEACIAL_LAUNCH_DATA"));
    }

    @Test
    public void aLinkToAnotherAppWipesTheDataOfTheOneBeforeAndStartsOver() throws Exception {
        // State of an app in use: onboarding done, the first-run mark touched and artist 5 liked.
        global.setOnboardingCompleted(true);
        prefs().markFirstRun();
        new ArtistLike(5).setLiked(true);

        // The link names app 40. After the hand-on, the active app still reads 12, while
        // onboarding, first run and the like are all reset.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nyccmobile://launch?AppId=40")));

        assertEquals(12, global.getActiveAppId());
        assertFalse(global.isOnboardingComplete());
        assertTrue(prefs().isFirstRun());
        assertFalse(new ArtistLike(5).isLiked());
    }

    @Test
    public void returningAfterMoreThanThreeSecondsRefreshesThePackage() throws Exception {
        File refreshed = servePackage("NYCC Day 2");
        try {
            // setup takes the landing screen to resumed; pause and stop then put it in the
            // background.
            ActivityController<LineupTabActivity> landing = Robolectric.buildActivity(LineupTabActivity.class).setup();
            landing.pause().stop();
            // A real sleep, not a looper idle, so 3500 ms of wall-clock time pass, past the three
            // seconds in the test's name.
            Thread.sleep(3500);
            landing.start().resume();

            // The settings are written before the models: the refresh is done when both stand.
            await(() -> "NYCC Day 2".equals(prefs().getAppName()) && ModelCore.getCore().requestModel(Model.ModelType.NEWS, 70) != null);
        } finally {
            refreshed.delete();
        }
    }

    @Test
    public void theFirstCrashesRestartTheAppAndRepeatedOnesWipeItAndShowTheErrorScreen() throws Exception {
        // Applies the package first, so news item 1 exists and its removal below shows the wipe.
        startupTasks();
        await(() -> !prefs().isFirstRun());

        // Each of the first two crashes starts SplashPromoterActivity again.
        for (int i = 0; i < 2; i++) {
            crash();
            assertEquals(SplashPromoterActivity.class.getName(), next());
        }
        // The third crash starts AppCrashActivity instead. By then the first-run mark is back and
        // the models are gone.
        crash();

        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(AppCrashActivity.class.getName(), error.getComponent().getClassName());
        assertTrue(prefs().isFirstRun());
        assertNull(ModelCore.getCore().requestModel(Model.ModelType.NEWS, 1));
        Robolectric.buildActivity(AppCrashActivity.class, error).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Application Error", shadowOf(dialog).getTitle().toString());
        // The neutral button posts work to the main looper. Idling runs it, and the test expects
        // that work to throw SecurityException.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    @Test
    public void aLaterStartPostsTheDirtyUserDataAndCleansTheRows() throws Exception {
        // The first start runs as a first run and posts nothing from this device.
        startupTasks();
        await(() -> !prefs().isFirstRun());
        assertNull(lastUpload());
        // Data changed after that start: artist 5 liked, event 9 scheduled and a location set.
        new ArtistLike(5).setLiked(true);
        new ScheduledEvent(9).setScheduled(true);
        global.setLatitude(40.75);
        global.setLongitude(-74.0);

        // A second construction is a later start, which uploads these changes.
        startupTasks();

        await(() -> lastUpload() != null);
        JSONObject upload = lastUpload();
        // The body carries app id 12 and one like packet and one schedule packet, each with 1 for
        // true. It also holds device info with the shadowed ad id and the latitude.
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
        // The dirty rows are cleaned after the post, and both kinds are read from the user
        // database.
        await(() -> ArtistLike.getDirtyArtists(user).isEmpty() && ScheduledEvent.getDirtyEvents(user).isEmpty());
    }

    @Test
    public void mapPinLikesAndMenuTriesGoOutFromTheirRowsAndAreCleanedToo() throws Exception {
        // A map-pin like goes into the app database's POI table and a menu try into the user
        // database's MapPinItemsSaved table, each marked dirty.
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

        // Runs only the upload task, without the other startup tasks.
        Utils.executeSafely(new StartupTasks.UserDataUploadTask());

        await(() -> lastUpload() != null);
        JSONObject packets = lastUpload().getJSONObject("AllPackets");
        // Exact strings, so key order counts. The like's time 1000 becomes PhoneDateUnix, and the
        // try's Flag and FlagTime become IsTry and PhoneDateUnix 2000.
        assertEquals("[{\"IsLike\":1,\"MapPinId\":1,\"PhoneDateUnix\":1000}]",
                packets.getJSONObject("MapPinLikes").getJSONArray("LikePackets").toString());
        assertEquals("[{\"MenuItemId\":3,\"IsTry\":1,\"PhoneDateUnix\":2000}]",
                packets.getJSONObject("MapPinItemTries").getJSONArray("TryPackets").toString());
        // Both tables must lose their dirty rows once the post is done.
        await(() -> POI.getAllDirtyMapPinItemIds(DatabaseFactory.getAppDatabase()).isEmpty()
                && MapPinItemSaved.getDirtyMapPins(DatabaseFactory.getUserDatabase()).isEmpty());
    }
}
