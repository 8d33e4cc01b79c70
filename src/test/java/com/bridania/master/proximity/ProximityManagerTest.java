/*
 * Drives the proximity feature from start-up to output. ProximityManager.init fetches the presence
 * configuration and stores it as rules, groups, reactions and time windows, then monitors beacon
 * regions. Beacon, geofence or direct rule triggers then become on-site news rows, notifications
 * and log bodies posted to the presence logs path. Each test first resets the static singletons
 * and copies the served JSON files, then points the app at StandIn through a settings package.
 * Most tests wait for region "1" to be monitored before serving their own rules through
 * ProximityParser. The `logged` helper sorts its results, so the rule assertions check which logs
 * appear and not their order.
 */
package com.bridania.master.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridania.master.StandIn;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.manager.geofence.GeofenceTransitionReceiver;
import com.bridania.master.proximity.models.Group;
import com.bridania.master.proximity.models.ProximityBaseModel;
import com.bridania.master.proximity.models.ReactionsGroups;
import com.bridania.master.proximity.models.Rule;
import com.bridania.master.social.news.NewsDetailActivity;
import com.google.android.gms.location.Geofence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProximityManagerTest {

    /**
     * Matches the endpoint and expo id 77 that setUp writes into the settings, so posted logs land
     * under this path.
     */
    private static final String LOGS = "/presence/expositions/77/logs";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears these static fields through reflection so that no manager, API client or beacon
        // state from an earlier test is reused.
        app = RuntimeEnvironment.getApplication();
        // A new process each test: the manager singletons start empty, as MyApplication starts them.
        for (Object[] singleton : new Object[][]{{ProximityManager.class, "instance"},
                {ProximityManager.class, "googleApiClient"}, {BeaconManager.class, "sInstance"},
                {MonitoringStatus.class, "sInstance"}}) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String file : new String[]{"expositions/77.json", "messages.json"}) {
            File target = new File(StandIn.DATA, "presence/" + file);
            target.getParentFile().mkdirs();
            // The resource for "expositions/77.json" is "/presence/configuration.json";
            // "messages.json" keeps its own name.
            try (InputStream in = getClass().getResourceAsStream("/presence/" + file.replace("expositions/77", "configuration"))) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The package points the app at the presence stand-in.
        String pkg = "{\"Settings\": {\"URLs\": {\"PresenceEndpoint\": \"" + StandIn.http() + "/presence\"},"
                + " \"Keys\": {\"PresenceAPIToken\": \"token-77\", \"PresenceExpoID\": 77}}}";
        // Loading this package sets the presence endpoint, API token and expo id that the manager
        // reads when it fetches.
        ModelCore.getCore().updateCoreData(new ByteArrayInputStream(pkg.getBytes(StandardCharsets.UTF_8)),
                DatabaseFactory.getAppDatabase(), false);
        // Grants fine location and reports BLE support, which the test expects beacon and geofence
        // monitoring to need before they start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all. It idles the main looper
     * each round so posted main-thread work can run. The final call asserts, so a condition still
     * false after the loop fails with "timed out".
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.call());
    }

    private BeaconManager beacons() {
        return BeaconManager.getInstanceForApplication(app);
    }

    /**
     * Checks by unique id, which these tests set to the rule id when they build a Region.
     */
    private boolean monitored(String ruleId) {
        for (Region region : beacons().getMonitoredRegions()) {
            if (region.getUniqueId().equals(ruleId)) {
                return true;
            }
        }
        return false;
    }

    private void initAndAwaitRegions() throws Exception {
        ProximityManager.init(app);
        await(() -> monitored("1"));
    }

    /**
     * Reads the titles of the rows the tests expect under FeedId -2, where on-site reactions show
     * as news.
     */
    private static List<String> onSiteNews() {
        List<String> titles = new ArrayList<>();
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT NewsTitle FROM News WHERE FeedId = ?", "-2")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    /**
     * Each recorded body is a JSON string; a string that does not parse makes the helper throw.
     */
    private static List<JSONObject> postedLogs() throws Exception {
        JSONArray bodies = StandIn.posted(LOGS);
        List<JSONObject> logs = new ArrayList<>();
        for (int i = 0; i < bodies.length(); i++) {
            logs.add(new JSONObject(bodies.getString(i)));
        }
        return logs;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void initFetchesTheRulesStoresThemAndMonitorsTheBeaconRegions() throws Exception {
        initAndAwaitRegions();

        // Three rules come from the copied configuration; rule 2 is the 150 m geo rule and rule 3
        // is the one tied to tone "T-7".
        List<Rule> rules = Rule.retrieveAll();
        assertEquals(3, rules.size());
        Rule plaza = Rule.getRuleForId(2);
        assertEquals(Rule.Type.geo, plaza.type);
        assertEquals(150.0, plaza.radius, 0);
        assertEquals(3, Rule.getRuleForTone("T-7").id);
        assertEquals(Arrays.asList(2L, 3L), Group.getGroupsWithRuleId(3).get(0).ruleIds);
        // A stored etag must exist after the fetch, and the refresh test relies on it to skip
        // re-parsing.
        assertTrue(PreferencesFactory.getActiveAppPreferences().getPresenceConfigurationEtag().length() > 2);
    }

    @Test
    public void beaconEntryBecomesOnSiteNewsAndANotificationOpeningIt() throws Exception {
        initAndAwaitRegions();

        // Calls every registered notifier directly, as beacon monitoring would on entering the
        // region with rule id "1".
        for (MonitorNotifier notifier : beacons().getMonitoringNotifiers()) {
            notifier.didEnterRegion(new Region("1", null, null, null));
        }

        assertEquals(Arrays.asList("Welcome to the Main Hall"), onSiteNews());
        Notification notification = notifications().get(0);
        assertEquals("presence", notification.getChannelId());
        assertEquals("Welcome to the Main Hall", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent has to open NewsDetailActivity for the news row that the entry
        // created, matched by its NewsId.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT NewsId FROM News WHERE FeedId = -2")) {
            c.moveToFirst();
            assertEquals(c.getLong(0), open.getLongExtra("news_id", 0));
        }
    }

    @Test
    public void geofenceEntryFetchesTheLiveMessageAndIsLoggedToPresence() throws Exception {
        initAndAwaitRegions();
        // Marshals a real Geofence into a Parcel and passes the bytes as the geofence list extra,
        // together with the ENTER transition. The receiver can then rebuild the event without
        // location services. Request id "2" is the plaza geo rule.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("2").setCircularRegion(40.7577, -74.0027, 150)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>(Arrays.asList(parcel.marshall()));
        Intent transition = new Intent(app, GeofenceTransitionReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);

        new GeofenceTransitionReceiver().onReceive(app, transition);

        await(() -> onSiteNews().contains("Signing at the Plaza booth now"));
        // Message fetching and log posting run asynchronously, so each outcome is waited for on
        // its own.
        await(() -> postedLogs().stream().anyMatch(log -> log.optString("rule_name").equals("Plaza")));
        JSONObject log = postedLogs().stream().filter(l -> l.optString("rule_name").equals("Plaza")).findFirst().get();
        assertEquals("geo", log.getString("rule_type"));
        // The log lists ids as JSON arrays: rule 2 fired, through group 11, and showed reaction
        // 101.
        assertEquals("[2]", log.getJSONArray("rules").toString());
        assertEquals("[11]", log.getJSONArray("groups").toString());
        assertEquals("[101]", log.getJSONArray("reactions").toString());
    }

    @Test
    public void anUnchangedConfigurationIsNotParsedAgainButItsStoredRulesAreRegistered() throws Exception {
        initAndAwaitRegions();
        Rule hall = Rule.getRuleForId(1);
        hall.name = "Local";
        // Saving a local change and dropping the region sets up a check that refreshData
        // re-registers monitoring without overwriting stored rows.
        ProximityBaseModel.createOrUpdate(hall);
        beacons().stopMonitoringBeaconsInRegion(new Region("1", null, null, null));

        ProximityManager.refreshData();

        await(() -> monitored("1"));
        // The name stays "Local" because the configuration was not parsed again.
        assertEquals("Local", Rule.getRuleForId(1).name);
    }

    // ============ rules ============

    private static final String WINDOW = "'start': 0, 'end': 4102444800000";

    /** Replaces the served configuration, written with ' for ". */
    private static void serve(String json) throws Exception {
        ProximityParser.parse(new JSONObject(json.replace('\'', '"')));
    }

    private static void trigger(long ruleId, boolean entered) {
        // Enters through the same triggerRule path that beacon and geofence events use; the last
        // argument is 0 in every test.
        ProximityManager.getInstance().triggerRule(String.valueOf(ruleId), entered, 0);
    }

    /** Waits for the logs of the rules named with the prefix; each as "name:field", sorted. */
    private static List<String> logged(String prefix, String field, int count) throws Exception {
        List<String> found = new ArrayList<>();
        await(() -> {
            // The list is rebuilt on each poll so earlier partial reads don't pile up. For
            // example, a log for "Grp and 3" with groups [20] becomes "Grp and 3:[20]".
            found.clear();
            for (JSONObject log : postedLogs()) {
                if (log.getString("rule_name").startsWith(prefix)) {
                    found.add(log.getString("rule_name") + ":" + log.getJSONArray(field));
                }
            }
            return found.size() >= count;
        });
        // Sorting removes the order of asynchronous posting, so expected lists are given sorted as
        // well.
        found.sort(null);
        return found;
    }

    @Test
    public void andGroupsNeedEveryRuleAndSequenceGroupsTheirOrder() throws Exception {
        initAndAwaitRegions();
        serve("{'rules': [{'id': 1, 'name': 'Grp and 1', 'type': 'beacon'}, {'id': 2, 'name': 'Grp and 2', 'type': 'beacon'},"
                + " {'id': 3, 'name': 'Grp and 3', 'type': 'beacon'}, {'id': 4, 'name': 'Grp seq 4', 'type': 'beacon'},"
                + " {'id': 5, 'name': 'Grp seq 5', 'type': 'beacon'}, {'id': 6, 'name': 'Grp seq 6', 'type': 'beacon'}],"
                + " 'groups': [{'id': 20, 'mode': 'and', 'interval': 3600000, 'rule_ids': [1, 2, 3]},"
                + " {'id': 21, 'mode': 'sequence', 'interval': 3600000, 'rule_ids': [4, 5, 6]}],"
                + " 'reactions': [{'id': 200, 'type': 'message', 'plain_message': 'All', 'group_ids': [20]},"
                + " {'id': 201, 'type': 'message', 'plain_message': 'In order', 'group_ids': [21]}],"
                + " 'time_windows': [{'id': 1, 'reaction_id': 200, " + WINDOW + ", 'max_displays': 9},"
                + " {'id': 2, 'reaction_id': 201, " + WINDOW + ", 'max_displays': 9}]}");

        // Group 20 ("and") fires only on rule 3, once rules 1, 2 and 3 have all fired; the
        // repeated rule 1 logs [] twice. For sequence group 21, the order 4, 6, 5, 6 logs 6 with
        // [] while it is out of order. It gives [21] only on the second 6, after 4 and 5.
        for (long ruleId : new long[]{1, 2, 1, 3, 4, 6, 5, 6}) {
            trigger(ruleId, true);
        }

        assertEquals(Arrays.asList("Grp and 1:[]", "Grp and 1:[]", "Grp and 2:[]", "Grp and 3:[20]", "Grp seq 4:[]",
                "Grp seq 5:[]", "Grp seq 6:[21]", "Grp seq 6:[]"), logged("Grp ", "groups", 8));
        assertEquals(Arrays.asList("All", "In order"), onSiteNews());
    }

    @Test
    public void ruleAndReactionIntervalsHoldBackRepeats() throws Exception {
        initAndAwaitRegions();
        serve("{'rules': [{'id': 7, 'name': 'Slow rule', 'type': 'beacon', 'interval': 3600000},"
                + " {'id': 8, 'name': 'Slow reaction', 'type': 'beacon', 'interval': 0}],"
                + " 'groups': [{'id': 22, 'mode': 'or', 'rule_ids': [7]}, {'id': 23, 'mode': 'or', 'rule_ids': [8]}],"
                + " 'reactions': [{'id': 202, 'type': 'message', 'plain_message': 'A', 'group_ids': [22]},"
                + " {'id': 203, 'type': 'message', 'plain_message': 'B', 'interval': 3600000, 'group_ids': [23]}],"
                + " 'time_windows': [{'id': 3, 'reaction_id': 202, " + WINDOW + ", 'max_displays': 9},"
                + " {'id': 4, 'reaction_id': 203, " + WINDOW + ", 'max_displays': 9}]}");

        // Rule 7 has a one-hour interval, so its second trigger posts no log at all: three logs
        // for four triggers. Rule 8 has interval 0, so both of its triggers log. Reaction 203's
        // own one-hour interval leaves the second log with [].
        for (long ruleId : new long[]{7, 7, 8, 8}) {
            trigger(ruleId, true);
        }

        assertEquals(Arrays.asList("Slow reaction:[203]", "Slow reaction:[]", "Slow rule:[202]"),
                logged("Slow ", "reactions", 3));
    }

    @Test
    public void timeWindowsAndReactionsGroupsCapTheDisplays() throws Exception {
        initAndAwaitRegions();
        serve("{'rules': [{'id': 9, 'name': 'Cap window', 'type': 'beacon'}, {'id': 10, 'name': 'Cap group', 'type': 'beacon'}],"
                + " 'groups': [{'id': 24, 'mode': 'or', 'rule_ids': [9]}, {'id': 25, 'mode': 'or', 'rule_ids': [10]}],"
                + " 'reactions': [{'id': 204, 'type': 'message', 'plain_message': 'W', 'group_ids': [24]},"
                + " {'id': 205, 'type': 'message', 'plain_message': 'G1', 'reactions_group_id': 300, 'group_ids': [25]},"
                + " {'id': 206, 'type': 'message', 'plain_message': 'G2', 'reactions_group_id': 300, 'group_ids': [25]},"
                + " {'id': 207, 'type': 'message', 'plain_message': 'Never', 'reactions_group_id': 301, 'group_ids': [25]}],"
                + " 'time_windows': [{'id': 5, 'reaction_id': 204, " + WINDOW + ", 'max_displays': 2},"
                + " {'id': 6, 'reaction_id': 205, " + WINDOW + ", 'max_displays': 9},"
                + " {'id': 7, 'reaction_id': 206, " + WINDOW + ", 'max_displays': 9},"
                + " {'id': 8, 'reaction_id': 207, " + WINDOW + ", 'max_displays': 9},"
                + " {'id': 9, 'reaction_id': 204, 'start': 0, 'end': 1, 'max_displays': 9}],"
                + " 'reactions_groups': [{'id': 300, 'max_displays': 1, 'interval': -1},"
                + " {'id': 301, 'max_displays': 0, 'interval': -1}]}");

        // Reaction 204 is capped by window 5 at two displays, so the third trigger of rule 9 logs
        // []. Window 9 for the same reaction does not block it. Reactions group 300 allows one
        // display, so rule 10 shows only 205 and 206 stays back. Group 301 allows zero, so 207
        // never shows, and the second rule 10 trigger logs [].
        for (long ruleId : new long[]{9, 9, 9, 10, 10}) {
            trigger(ruleId, true);
        }

        assertEquals(Arrays.asList("Cap group:[205]", "Cap group:[]", "Cap window:[204]", "Cap window:[204]",
                "Cap window:[]"), logged("Cap ", "reactions", 5));
    }

    @Test
    public void aReactionsGroupReopenedAfterItsIntervalIsCappedAgain() throws Exception {
        initAndAwaitRegions();
        serve("{'rules': [{'id': 15, 'name': 'Reopen', 'type': 'beacon'}],"
                + " 'groups': [{'id': 28, 'mode': 'or', 'rule_ids': [15]}],"
                + " 'reactions': [{'id': 209, 'type': 'message', 'plain_message': 'R', 'reactions_group_id': 302, 'group_ids': [28]}],"
                + " 'time_windows': [{'id': 11, 'reaction_id': 209, " + WINDOW + ", 'max_displays': 9}],"
                + " 'reactions_groups': [{'id': 302, 'max_displays': 1, 'interval': 3600}]}");

        // The second trigger hits group 302's cap of one display and logs [].
        trigger(15, true);
        trigger(15, true);
        // An hour later the group opens for one more display.
        ReactionsGroups group = ReactionsGroups.getReactionsGroupsForId(302);
        // Moves the interval start back 3600 s in milliseconds so the group's 3600 interval has
        // passed. The next trigger shows 209 once more and the last logs [] again.
        group.intervalStart -= 3600 * 1000L;
        ProximityBaseModel.createOrUpdate(group);
        trigger(15, true);
        trigger(15, true);

        assertEquals(Arrays.asList("Reopen:[209]", "Reopen:[209]", "Reopen:[]", "Reopen:[]"),
                logged("Reopen", "reactions", 4));
    }

    @Test
    public void geoRulesFireOnTheirModesTransitionAndNotifyOnlyWithTheOnSiteSwitch() throws Exception {
        initAndAwaitRegions();
        serve("{'rules': [{'id': 11, 'name': 'Gate exit', 'type': 'geo', 'mode': 'exit'}],"
                + " 'groups': [{'id': 26, 'mode': 'or', 'rule_ids': [11]}],"
                + " 'reactions': [{'id': 208, 'type': 'message', 'plain_message': 'Bye', 'group_ids': [26]}],"
                + " 'time_windows': [{'id': 10, 'reaction_id': 208, " + WINDOW + ", 'max_displays': 9}]}");

        // The expected counts show one of these three triggers posts no log. In all there is one
        // log with 208 and one with [], and only one notification. Turning off the on-site switch
        // stops the notification for the last exit.
        trigger(11, true);
        trigger(11, false);
        PreferencesFactory.getGlobalPreferences().setOnSiteNotificationsEnabled(false);
        trigger(11, false);

        assertEquals(Arrays.asList("Gate exit:[208]", "Gate exit:[]"), logged("Gate ", "reactions", 2));
        assertEquals(1, notifications().size());
    }

    @Test
    public void refreshKeepsTheLocalStateOfServedRowsAndDropsTheOthers() throws Exception {
        initAndAwaitRegions();
        String rules = "{'rules': [{'id': 12, 'name': 'Old', 'type': 'beacon'}, {'id': 13, 'name': 'Gone', 'type': 'beacon'}],"
                + " 'groups': [{'id': 27, 'mode': 'and', 'interval': 3600000, 'rule_ids': [12, 13]}]}";
        // Rule 12 fires once so it gets a timestamp and group 27 records it as fired before the
        // configuration changes.
        serve(rules);
        trigger(12, true);
        long fired = Rule.getRuleForId(12).timestamp;

        // The second configuration renames rule 12, drops rule 13 and changes the group's rule ids
        // to [14, 12].
        serve(rules.replace("'Old'", "'New'").replace(", {'id': 13, 'name': 'Gone', 'type': 'beacon'}", "")
                .replace("[12, 13]", "[14, 12]"));

        Rule rule = Rule.getRuleForId(12);
        assertEquals("New", rule.name);
        // Served rows are updated in place, keeping local fields such as the fire timestamp. The
        // group keeps its fired ids as well. Rows missing from the new configuration are deleted.
        assertEquals(fired, rule.timestamp);
        assertTrue(fired > 0);
        assertEquals(null, Rule.getRuleForId(13));
        Group group = Group.getGroupsWithRuleId(12).get(0);
        assertEquals(Arrays.asList(14L, 12L), group.ruleIds);
        assertEquals(Arrays.asList(12L), group.firedRuleIds);
        assertTrue(Group.getGroupsWithRuleId(13).isEmpty());
    }
}
