/*
 * Exercises FestGarmevelManager with a ToneHost, created before and closed after each test, whose
 * hear feeds the SDK a tone frame and whose status and heard report what the SDK did. start
 * initialises the manager and waits until the SDK is listening. Each heard tone is then checked
 * through the rows it leaves in the active app's News table and the notifications it posts. Feed
 * -1 holds tone content and feed -2 messages from presence rules, so news reads one feed at a
 * time.
 */
package com.bridania.master.garmevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.StandIn;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.ProximityManager;
import com.bridania.master.proximity.models.Rule;
import com.bridania.master.social.news.NewsDetailActivity;
import com.garmevel.sdk.GarmevelManager;
import com.garmevel.sdk.GarmevelManager.GARMEVEL_STATUS;
import com.garmevel.sdk.internal.ToneHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FestGarmevelManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ToneHost host;

    @Before
    public void setUp() throws Exception {
        host = new ToneHost();
        // Tone content is shown only with the user's switch on. The last test turns it off to show
        // nothing is fetched then.
        PreferencesFactory.getActiveAppPreferences().setGarmevelNotificationsEnabledByUser(true);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the app's tone manager as the splash screen does, until the SDK listens. */
    private void start(boolean presence) throws Exception {
        FestGarmevelManager.init(app, presence);
        // Returns only once the SDK reports LISTENING, before any frame is heard.
        host.await(() -> host.status() == GARMEVEL_STATUS.LISTENING);
    }

    /** Each row of the given feed as "title|type|url|id". */
    private static List<String> news(long feedId) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT NewsTitle, GarmevelContentType,"
                + " GarmevelContentUrl, NewsId FROM News WHERE FeedId = ?", String.valueOf(feedId))) {
            while (c.moveToNext()) {
                // A null column concatenates as the text null, as with the url of a plain
                // notification.
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getLong(3));
            }
        }
        return rows;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aHeardToneBecomesANewsRowAndANotificationOpeningItsDetail() throws Exception {
        start(false);

        host.hear(host.idFrame(42, 1));
        host.await(() -> notifications().size() == 1);

        String row = news(-1).get(0);
        // The trailing id is stripped because ids come from the clock. What remains is the title,
        // the type notification and a null url.
        assertEquals("Welcome|notification|null|", row.replaceAll("\\d+$", ""));
        Notification notification = notifications().get(0);
        assertEquals("garmevel", notification.getChannelId());
        assertEquals("Hello from the main stage", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's intent carries the row's id as news_id, and the detail screen opened
        // with it shows the row's title.
        assertEquals(row.substring(row.lastIndexOf('|') + 1), String.valueOf(open.getLongExtra("news_id", 0)));
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        assertEquals("Welcome", ((TextView) detail.findViewById(R.id.garmevel_news_detail_title_view)).getText().toString());
    }

    @Test
    public void withPresenceAToneIterationFiresItsRuleThroughProximity() throws Exception {
        // A new process: no proximity manager yet, and the package points at the presence stand-in.
        for (Object[] singleton : new Object[][]{{ProximityManager.class, "instance"},
                {ProximityManager.class, "googleApiClient"}, {BeaconManager.class, "sInstance"},
                {MonitoringStatus.class, "sInstance"}}) {
            // Clears these static instances so ProximityManager, its API client and the beacon
            // singletons are built afresh by this start.
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Exposition 78 matches the PresenceExpoID in the package below, and the file sits under
        // the presence path the package names as endpoint.
        File served = new File(StandIn.DATA, "presence/expositions/78.json");
        served.getParentFile().mkdirs();
        // One rule for tone 45, one group holding it, a message reaction for that group and a time
        // window for the reaction. Single quotes are turned into double quotes to make JSON.
        Files.write(served.toPath(), ("{'rules': [{'id': 5, 'name': 'Stage tone', 'type': 'garmevel', 'interval': 0, 'tone_id': '45'}],"
                + " 'groups': [{'id': 50, 'mode': 'or', 'interval': 0, 'rule_ids': [5]}],"
                + " 'reactions': [{'id': 500, 'type': 'message', 'plain_message': 'Stage B starts now', 'group_ids': [50]}],"
                + " 'time_windows': [{'id': 5000, 'reaction_id': 500, 'start': 0, 'end': 4102444800000, 'max_displays': 9}]}")
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Only the URLs and Keys sections are sent: the presence endpoint on StandIn, its token
        // and expo id 78.
        String pkg = "{\"Settings\": {\"URLs\": {\"PresenceEndpoint\": \"" + StandIn.http() + "/presence\"},"
                + " \"Keys\": {\"PresenceAPIToken\": \"token-78\", \"PresenceExpoID\": 78}}}";
        ModelCore.getCore().updateCoreData(new ByteArrayInputStream(pkg.getBytes(StandardCharsets.UTF_8)),
                DatabaseFactory.getAppDatabase(), false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(true);
        // The rule for tone 45 exists only after the exposition is loaded, so the tone is heard
        // after that.
        host.await(() -> Rule.getRuleForTone("45") != null);

        host.hear(host.idFrame(45, 1));
        host.await(() -> !news(-2).isEmpty());

        assertEquals("Stage B starts now", news(-2).get(0).split("\\|")[0]);
        assertEquals("presence", notifications().get(0).getChannelId());
        // Feed -1 stays empty, so the tone reached the user only through its proximity rule, as a
        // presence notification.
        assertEquals(Arrays.asList(), news(-1));
    }

    @Test
    public void webAndImageContentKeepTheirTypeAndUrlAndTheSwitchOffFetchesNothing() throws Exception {
        // With the switch off, tone 42 is still reported by the SDK, and the test waits only for
        // that report.
        PreferencesFactory.getActiveAppPreferences().setGarmevelNotificationsEnabledByUser(false);
        start(false);
        host.hear(host.idFrame(42, 1));
        host.await(() -> !host.heard(GarmevelManager.ACTION_ID_TONE_DID_APPEAR).isEmpty());

        PreferencesFactory.getActiveAppPreferences().setGarmevelNotificationsEnabledByUser(true);
        host.hear(host.idFrame(44, 1));
        host.await(() -> notifications().size() == 1);
        Thread.sleep(1000); // the news and notification id is the time in whole seconds
        host.hear(host.idFrame(43, 1));
        host.await(() -> notifications().size() == 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        String url = StandIn.http() + "/tone/media/map.html";
        List<String> rows = news(-1);
        rows.replaceAll(row -> row.replaceAll("\\d+$", ""));
        rows.sort(null);
        // Two rows, not three: tone 42, heard with the switch off, left nothing, while the two
        // tones heard with it on left a web row and an image row, each with its media url. Sorting
        // removes any dependence on query order.
        assertEquals(Arrays.asList("Map|web|" + url + "|", "Poster|image|" + StandIn.http() + "/tone/media/poster.png|"), rows);
        // The web notification is found by its title, and its intent carries the type and url as
        // the extras NewsDetailActivity reads.
        Notification web = notifications().stream()
                .filter(n -> "Map".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        Intent open = shadowOf(web.contentIntent).getSavedIntent();
        assertEquals("web", open.getStringExtra(NewsDetailActivity.EXTRA_GARMEVEL_CONTENT_TYPE));
        assertEquals(url, open.getStringExtra(NewsDetailActivity.EXTRA_GARMEVEL_CONTENT_URL));
    }
}
