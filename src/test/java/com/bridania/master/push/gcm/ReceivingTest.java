/*
 * Feeds GCM-style push intents straight to GCMIntentService and checks the notification each push
 * posts, the news item it stores, and the screen a tap on the notification opens. Setup loads the
 * bundled package and writes a second package for app 41 under StandIn.DATA, so a deep link naming
 * that app has content to fetch. A tagged push keeps its push_id as notification and news id, a
 * plain push with an id uses the negative of it, and a deep-link push posts notification 0 once
 * the linked item is stored in app 41's own database.
 */
package com.bridania.master.push.gcm;

import static com.bridania.master.push.gcm.RegistrationTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.bridania.master.R;
import com.bridania.master.StandIn;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.deeplink.DeepLinkActivity;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.social.news.NewsDetailActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReceivingTest {

    /**
     * App ID of the linked package; its file is named 41.json, and its single News item, id 77, is
     * what the deep-link push points at.
     */
    private static final int LINKED_APP = 41;
    private static final String LINKED_PACKAGE = "{\"News\": [{\"NewsId\": 77, \"NewsTitle\": \"Signing moved\","
            + " \"NewsText\": \"Now in hall B\", \"AddDate\": 1, \"CreatedDate\": 2, \"FeedId\": 9, \"IsFeatured\": false,"
            + " \"SmallImageUrl\": null, \"BigImageUrl\": null, \"DeepLinkUrl\": null}]}";

    private final GlobalPreferences global = PreferencesFactory.getGlobalPreferences();

    @Before
    public void bundledPackageAndALinkedApp() throws Exception {
        global.setServerHost(StandIn.http());
        ModelCore.getCore().updateCoreData(RuntimeEnvironment.getApplication().getAssets().open("pkgs/12/eng/package.json"),
                DatabaseFactory.getAppDatabase(global.getMasterAppId()), false);
        // Writes LINKED_PACKAGE as 41.json under fest/packages in StandIn.DATA, creating the
        // directories first.
        File packages = new File(StandIn.DATA, "fest/packages");
        packages.mkdirs();
        Files.write(new File(packages, LINKED_APP + ".json").toPath(), LINKED_PACKAGE.getBytes(StandardCharsets.UTF_8));
    }

    /** Delivers a push as the GCM service would: a "from" extra and the push keys. */
    private static void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "000000000000");
        // Arguments are read as key, value pairs, so they must come in an even count; each pair
        // becomes a string extra.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Starting the service directly handles the push without a GCM client; the deep-link cases
        // still await their results afterwards.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The screen a notification's tap opens. */
    private static Intent opens(Notification notification) {
        // A content intent can carry a stack of saved intents; the last one is the screen that
        // ends up on top.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    private static News news(long id) throws Exception {
        return (News) ModelCore.getCore().requestModel(Model.ModelType.NEWS, id, false);
    }

    private static int linkedItems(long newsId) {
        // Counts rows with the given NewsId in app 41's database, not the active app's, so it
        // shows whether the linked item was stored under its own app.
        try (Cursor c = DatabaseFactory.getAppDatabase(LINKED_APP).rawQuery("SELECT COUNT(*) FROM News WHERE NewsId = ?",
                String.valueOf(newsId))) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void eachPushShapeStoresItsNewsAndNotifiesWithItsScreen() throws Exception {
        // push_tag_id 1 puts the notification on channel nycc_news; the stored item gets feed id
        // 2, and its tap opens NewsDetailActivity for 501.
        push("push_id", "501", "message", "Doors open", "push_tag_id", "1");
        Notification tagged = notifications().getNotification(501);
        assertEquals("nycc_news", tagged.getChannelId());
        assertEquals("Doors open", news(501).getText());
        assertEquals(2, news(501).getFeedId());
        assertEquals(NewsDetailActivity.class.getName(), opens(tagged).getComponent().getClassName());
        assertEquals(501, opens(tagged).getLongExtra(NewsDetailActivity.NEWS_ID, 0));

        // A push with only an id, 12, becomes item and notification -12 on the default channel;
        // the earlier notification still opens 501, so each notification keeps its own content
        // intent.
        push("message", "Lost and found at the desk", "id", "12");
        Notification plain = notifications().getNotification(-12);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_push_channel_id), plain.getChannelId());
        assertEquals("Lost and found at the desk", news(-12).getText());
        assertEquals(-12, opens(plain).getLongExtra(NewsDetailActivity.NEWS_ID, 0));
        assertEquals(501, opens(tagged).getLongExtra(NewsDetailActivity.NEWS_ID, 0));

        push("deeplink", "nyccmobile://link/news/77?AppId=" + LINKED_APP, "message", "Signing moved");
        // Waits for both the notification and the item stored in app 41; afterwards the active app
        // is 12 again.
        await(() -> notifications().getNotification(0) != null && linkedItems(77) == 1);
        assertEquals(12, global.getActiveAppId());
        Intent link = opens(notifications().getNotification(0));
        assertEquals(DeepLinkActivity.class.getName(), link.getComponent().getClassName());

        // Creating DeepLinkActivity with the notification's intent starts NewsDetailActivity for
        // 77 and finishes the link screen.
        DeepLinkActivity screen = Robolectric.buildActivity(DeepLinkActivity.class, link).create().get();
        Intent item = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(77, item.getLongExtra(NewsDetailActivity.NEWS_ID, 0));
        assertEquals("Signing moved", news(77).getTitle());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pushesAreIgnoredWhileNotificationsAreOff() throws Exception {
        // With push notifications disabled, neither a tagged push nor a default-only push posts
        // anything or stores news.
        global.setPushNotificationsEnabled(false);

        push("push_id", "502", "message", "Hidden");
        push("default", "Hidden too");

        assertTrue(notifications().getAllNotifications().isEmpty());
        assertNull(news(502));
    }

    @Test
    public void aDefaultOnlyPushIsKeptUnderTheOldStyleFeed() throws Exception {
        push("default", "Gates close at 7");

        // The id is read back from the notification's intent because a default-only push carries
        // none; it comes out negative, and the item sits under feed -99.
        long id = opens(notifications().getAllNotifications().get(0)).getLongExtra(NewsDetailActivity.NEWS_ID, 0);
        assertTrue(id < 0);
        assertEquals(-99, news(id).getFeedId());
        assertEquals("Gates close at 7", news(id).getText());
    }

    @Test
    public void aLinkToAMissingItemStillNotifiesAndPutsBackTheActiveApp() throws Exception {
        // Item 78 is not in the linked package, so nothing is stored in app 41, yet the
        // notification still appears and the active app returns to 12.
        push("deeplink", "nyccmobile://link/news/78?AppId=" + LINKED_APP, "message", "Gone");

        await(() -> notifications().getNotification(0) != null);
        assertEquals(12, global.getActiveAppId());
        assertEquals(0, linkedItems(78));
    }
}
