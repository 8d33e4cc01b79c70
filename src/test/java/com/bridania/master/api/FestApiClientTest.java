/*
 * Checks FestApiClient against StandIn: package downloads, the fallback to the bundled package on
 * a first run, and fetching single items into an app's database. Before each test, app 40's
 * package is written where StandIn serves it and the server host is pointed there. startupTasks
 * then runs a start and waits until the active app's first-run flag clears. This await does not
 * fail on timeout, so a condition never met shows up in the assertions that follow it.
 */
package com.bridania.master.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.bridania.master.StandIn;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.StartupTasks;
import com.bridania.master.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FestApiClientTest {

    private static final int APP_ID = 40;
    /**
     * Package of app 40: the festival name, news feed 5, news item 7 in that feed, and FAQ entry
     * 3, which fetchAndSaveItem does not turn into a model.
     */
    private static final String PACKAGE = "{\"Settings\": {\"General\": {\"FestivalName\": \"Downloaded Fest\","
            + " \"NewsFeedID\": 5}}, \"News\": [{\"NewsId\": 7, \"NewsTitle\": \"Gates open\", \"NewsText\": \"Now\","
            + " \"AddDate\": 1, \"CreatedDate\": 2, \"FeedId\": 5, \"IsFeatured\": false, \"SmallImageUrl\": null,"
            + " \"BigImageUrl\": null, \"DeepLinkUrl\": null}], \"Faq\": [{\"FaqId\": 3, \"Question\": \"When?\"}]}";

    private final File packages = new File(StandIn.DATA, "fest/packages");

    @Before
    public void pointAtStandIn() throws Exception {
        packages.mkdirs();
        Files.write(new File(packages, APP_ID + ".json").toPath(), PACKAGE.getBytes(StandardCharsets.UTF_8));
        PreferencesFactory.getGlobalPreferences().setServerHost(StandIn.http());
    }

    private static String download(int appId) {
        // Starts as "not called" so a callback that never ran differs from one given null. The
        // value is read straight after the call, so only a callback made before downloadPackage
        // returns is seen.
        AtomicReference<String> json = new AtomicReference<>("not called");
        FestApiClient.getInstance().downloadPackage(appId, "en", json::set);
        return json.get();
    }

    /** A start's startup tasks, until they have applied the active app's package. */
    private static void startupTasks() throws Exception {
        new StartupTasks(RuntimeEnvironment.getApplication(), () -> { });
        await(() -> !PreferencesFactory.getActiveAppPreferences().isFirstRun());
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadedPackageReachesTheActiveAppsDataAndPreferences() throws Exception {
        // Switching the active app to 40 makes the start download and apply the package written in
        // pointAtStandIn.
        PreferencesFactory.getGlobalPreferences().putActiveAppId(APP_ID);

        startupTasks();

        assertEquals("Downloaded Fest", PreferencesFactory.getActiveAppPreferences().getAppName());
        // NewsFeedID 5 in the General section reads back as the news feed type id.
        assertEquals(5, PreferencesFactory.getActiveAppPreferences().getNewsFeedTypeId());
        assertEquals("Gates open", ((News) ModelCore.getCore().requestModel(Model.ModelType.NEWS, 7)).getTitle());
        // After clearCache, the download still returns the served body unchanged.
        FestApiClient.getInstance().clearCache();
        assertEquals(PACKAGE, download(APP_ID));
    }

    @Test
    public void firstRunWithoutADownloadAppliesTheBundledPackage() throws Exception {
        // With no 12.json served, a download of app 12's package has nothing to return.
        new File(packages, "12.json").delete();
        assertTrue(Utils.hasNetwork(RuntimeEnvironment.getApplication()));
        assertTrue(PreferencesFactory.getActiveAppPreferences().isFirstRun());

        // A missing package reaches the callback as null, and the start still applies the bundled
        // package, named NYCC with news item 1.
        assertNull(download(12));
        startupTasks();

        assertEquals("NYCC", PreferencesFactory.getActiveAppPreferences().getAppName());
        assertNotNull(ModelCore.getCore().requestModel(Model.ModelType.NEWS, 1));
    }

    @Test
    public void fetchedNewsItemIsSavedAndHandedToTheCallback() throws Exception {
        AtomicReference<FestModel> found = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        FestApiClient.getInstance().fetchAndSaveItem("news", 7, APP_ID, model -> {
            found.set(model);
            done.set(true);
        });
        // The callback may run before the row is written, so the count is awaited separately.
        await(done::get);
        await(() -> count(7) == 1);

        assertEquals("Gates open", ((News) found.get()).getTitle());
        assertEquals(1, count(7));

        done.set(false);
        // Item 8 is not in the package. The callback still runs, with null, and no row is saved.
        FestApiClient.getInstance().fetchAndSaveItem("news", 8, APP_ID, model -> {
            found.set(model);
            done.set(true);
        });
        await(done::get);
        assertTrue(done.get());
        assertNull(found.get());
        assertFalse(count(8) > 0);

        // An item of a model the client cannot build reports null as well.
        done.set(false);
        // Preset to a model so the null below shows the callback replaced it.
        found.set(new News());
        FestApiClient.getInstance().fetchAndSaveItem("faq", 3, APP_ID, model -> {
            found.set(model);
            done.set(true);
        });
        await(done::get);
        assertTrue(done.get());
        assertNull(found.get());
    }

    private static int count(long newsId) {
        // Counts rows in app 40's own database, not the active app's.
        try (Cursor c = DatabaseFactory.getAppDatabase(APP_ID).rawQuery("SELECT COUNT(*) FROM News WHERE NewsId = ?",
                String.valueOf(newsId))) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
