/*
 * Robolectric tests for the core returned by ModelCore.getCore(), which parses package JSON into
 * the app database and preferences and hands back model objects and data sets. Packages go in
 * through updateCoreData, either from a bundled asset or from JSON strings via apply(). The tests
 * read the results back through requestModel, ModelQueries and the active app preferences. One
 * test runs an update through BackgroundServicesTask. The last test drives requestDataSet with a
 * recording DataSetLoader to check when a set is loaded, reloaded and reported on the main thread.
 */
package com.bridania.master.modelcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.Feed;
import com.bridania.master.model.MapPinAddress;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.News;
import com.bridania.master.model.StageAddress;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.BackgroundServicesTask;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelCoreTest {

    /**
     * Objects cached by this core persist between requests until ModelCore.purgeCache() is called,
     * as the data set test shows.
     */
    private final ModelCore core = ModelCore.getCore();

    /**
     * Applies a JSON package to the default app database, with the same false flag that the
     * bundled-package test passes.
     */
    private void apply(String json) {
        core.updateCoreData(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                DatabaseFactory.getAppDatabase(), false);
    }

    @Test
    public void bundledPackageLandsInTheAppDatabaseAndItsSettingsInThePreferences() throws Exception {
        // The bundled asset under pkgs/12/eng is written to the app database for id 12. The
        // assertions read its rows by model type and id, and its settings from the active
        // preferences.
        core.updateCoreData(RuntimeEnvironment.getApplication().getAssets().open("pkgs/12/eng/package.json"),
                DatabaseFactory.getAppDatabase(12), false);

        assertEquals("Welcome to NYCC", ((News) core.requestModel(Model.ModelType.NEWS, 1)).getTitle());
        assertEquals("Push", ((Feed) core.requestModel(Model.ModelType.FEED, 2)).getName());
        assertEquals("Main Entrance", ((MapPinAddress) core.requestModel(Model.ModelType.MAP_PIN_ADDRESS, 1)).mAddressName);
        assertEquals(-74.0027, ((StageAddress) core.requestModel(Model.ModelType.STAGE_ADDRESS, 1)).mLong, 1e-9);
        // An id that the package does not contain gives null rather than an empty model.
        assertNull(core.requestModel(Model.ModelType.NEWS, 99));
        AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
        assertEquals(12, prefs.getAppId());
        assertEquals("NYCC", prefs.getAppName());
        assertEquals(1, prefs.getNewsFeedTypeId());
    }

    @Test
    public void parsersKeepNullsAndLeaveOutMissingAndMistypedFields() throws Exception {
        JsonReader reader = new JsonReader(new StringReader("{\"NewsId\": 5, \"NewsTitle\": null,"
                + " \"AddDate\": \"soon\", \"IsFeatured\": 1, \"Extra\": {\"a\": [1]}, \"FeedId\": 3}"));
        ContentValues values = News.LOADER.parseModel(reader, News.LOADER, null);

        // Field by field: NewsId 5 is kept as a long, and the null title is kept as a key with a
        // null value. The string date and the numeric IsFeatured are dropped as mistyped, and the
        // nested Extra object is skipped whole. FeedId 3 is kept, so exactly 3 values remain.
        assertEquals(5L, values.get("NewsId"));
        assertTrue(values.containsKey("NewsTitle"));
        assertNull(values.get("NewsTitle"));
        assertFalse(values.containsKey("AddDate"));
        assertFalse(values.containsKey("IsFeatured"));
        assertEquals(3L, values.get("FeedId"));
        assertEquals(3, values.size());

        // The unknown top-level key must be skipped without disturbing the News array after it.
        // Fields that the row leaves out read back as null for strings and 0 for the created date.
        apply("{\"Unknown\": [{\"x\": 1}], \"News\": [{\"NewsId\": 6, \"NewsTitle\": \"Tone\","
                + " \"GarmevelContentType\": \"image\", \"GarmevelContentUrl\": \"http://x/y.png\"}]}");
        News news = (News) core.requestModel(Model.ModelType.NEWS, 6);
        assertEquals("image", news.getGarmevelContentType());
        assertEquals("http://x/y.png", news.getGarmevelContentUrl());
        assertNull(news.getBigImageUrl());
        assertEquals(0, news.getCreatedDate());
    }

    @Test
    public void packageUpdateReplacesRowValuesButKeepsTheReadStateOfNotifications() throws Exception {
        // With the news feed type id at 1, the expected split is news 1 as plain news and news 2
        // and 3, from feeds 2 and -1, as notifications. The unread count of 2 covers just those
        // two.
        PreferencesFactory.getActiveAppPreferences().putNewsFeedTypeId(1);
        apply("{\"News\": [{\"NewsId\": 1, \"NewsTitle\": \"Official\", \"FeedId\": 1},"
                + " {\"NewsId\": 2, \"NewsTitle\": \"Push\", \"FeedId\": 2},"
                + " {\"NewsId\": 3, \"NewsTitle\": \"Tone\", \"FeedId\": -1}], \"Feeds\": [{\"AppFeedId\": 2}]}");

        assertEquals(Arrays.asList(1L, 2L, 3L), ModelQueries.getAllNews());
        assertEquals(Arrays.asList(2L, 3L), ModelQueries.getAllNotifications());
        assertEquals(Arrays.asList(2L), ModelQueries.getAllFeeds());
        assertEquals(2, ModelQueries.getUnreadNotificationsCount());

        // Marking notifications read and then replacing the row for news 2 checks that the update
        // keeps the stored read flag while it changes the title.
        ModelQueries.setAllNotificationsToRead();
        News cached = (News) core.requestModel(Model.ModelType.NEWS, 2);
        apply("{\"News\": [{\"NewsId\": 2, \"NewsTitle\": \"Push again\", \"FeedId\": 2}]}");

        assertEquals(0, ModelQueries.getUnreadNotificationsCount());
        // A plain requestModel still returns the object cached before the update. Passing false
        // reads the row again, giving the new title with the old read state.
        assertSame(cached, core.requestModel(Model.ModelType.NEWS, 2));
        News fresh = (News) core.requestModel(Model.ModelType.NEWS, 2, false);
        assertEquals("Push again", fresh.getTitle());
        assertTrue(fresh.isRead());
        // News 1 is not a notification, so marking notifications read left it unread.
        assertFalse(((News) core.requestModel(Model.ModelType.NEWS, 1)).isRead());
    }

    @Test
    public void aBackgroundUpdateAfterARebootAppliesThePackage() {
        // Stored before a reboot, when the uptime clock stood an hour further on than now.
        RuntimeEnvironment.getApplication().getSharedPreferences("BACKGROUND_PREFS", Context.MODE_PRIVATE).edit()
                .putLong("LAST_UPDATE", System.nanoTime() + TimeUnit.HOURS.toNanos(1)).commit();
        // The package only changes the festival name, so the app name read afterwards shows
        // whether the task applied it despite the future LAST_UPDATE.
        String json = "{\"Settings\": {\"General\": {\"FestivalName\": \"After reboot\"}}}";
        // Passing Runnable::run as the executor does the task's background work on the test thread
        // before the call returns, so the preference can be checked straight after.
        new BackgroundServicesTask(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                new BackgroundServicesTask.BackgroundServicesListener() {
                    @Override
                    public void onUpdateBegan() {
                    }

                    @Override
                    public void onUpdateFinished() {
                    }
                }).executeOnExecutor(Runnable::run);

        assertEquals("After reboot", PreferencesFactory.getActiveAppPreferences().getAppName());
    }

    @Test
    public void dataSetsLoadOnceThenReloadTheCachedSetUntilThePurge() throws Exception {
        List<String> calls = new ArrayList<>();
        Loader loader = new Loader(calls);

        // The first request loads a set and the second must hand that same set to reload. After
        // purgeCache, the third request loads again.
        request(loader);
        DataSet first = loader.ready;
        request(loader);
        assertSame(first, loader.reloaded);
        ModelCore.purgeCache();
        request(loader);

        assertEquals(Arrays.asList("load", "reload", "load"), calls);
        assertTrue(loader.readyOnMainThread);
    }

    /**
     * Clears ready and requests the set under the tag "tag". It then polls up to 500 times at 10
     * ms, about 5 seconds, idling the main looper each round so that an onReady posted there is
     * delivered.
     */
    private void request(Loader loader) throws InterruptedException {
        loader.ready = null;
        core.requestDataSet("tag", loader);
        for (int i = 0; i < 500 && loader.ready == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records each load and reload call in order, remembers the set given to reload, and notes
     * whether every onReady came on the main looper's thread.
     */
    private static final class Loader implements DataSet.DataSetLoader {
        final List<String> calls;
        /**
         * volatile so that the polling loop in request() sees a write made on another thread.
         */
        volatile DataSet ready;
        DataSet reloaded;
        boolean readyOnMainThread = true;

        Loader(List<String> calls) {
            this.calls = calls;
        }

        @Override
        public DataSet load() {
            calls.add("load");
            // Each load returns a new empty DataSet, so a second load could not pass as the cached
            // instance.
            return new DataSet() {
            };
        }

        @Override
        public DataSet reload(DataSet current) {
            calls.add("reload");
            reloaded = current;
            // Returning the given set unchanged lets the test check that reload received the
            // cached instance.
            return current;
        }

        @Override
        public void onReady(DataSet dataSet) {
            // The &= keeps the flag false once any delivery arrives off the main thread.
            readyOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
            ready = dataSet;
        }

        @Override
        public void process(DataSet dataSet, Object value) {
        }
    }
}
