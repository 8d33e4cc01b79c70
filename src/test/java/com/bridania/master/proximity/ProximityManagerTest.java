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

import com.bridania.master.CoreTestApplication;
import com.bridania.master.StandIn;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.manager.geofence.GeofenceManager;
import com.bridania.master.proximity.manager.geofence.GeofenceTransitionReceiver;
import com.bridania.master.proximity.models.Group;
import com.bridania.master.proximity.models.Rule;
import com.bridania.master.social.news.NewsDetailActivity;
import com.google.android.gms.location.Geofence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class ProximityManagerTest {

    private static final String LOGS = "/presence/expositions/77/logs";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process each test: the manager singletons start empty, as MyApplication starts them.
        for (Object[] singleton : new Object[][]{{ProximityManager.class, "instance"},
                {ProximityManager.class, "googleApiClient"}, {BeaconManager.class, "sInstance"},
                {MonitoringStatus.class, "sInstance"}}) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        GeofenceManager.init(app);
        for (String file : new String[]{"expositions/77.json", "messages.json"}) {
            File target = new File(StandIn.DATA, "presence/" + file);
            target.getParentFile().mkdirs();
            try (InputStream in = getClass().getResourceAsStream("/presence/" + file.replace("expositions/77", "configuration"))) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The package points the app at the presence stand-in.
        String pkg = "{\"Settings\": {\"URLs\": {\"PresenceEndpoint\": \"" + StandIn.http() + "/presence\"},"
                + " \"Keys\": {\"PresenceAPIToken\": \"token-77\", \"PresenceExpoID\": 77}}}";
        ModelCore.getCore().updateCoreData(new ByteArrayInputStream(pkg.getBytes(StandardCharsets.UTF_8)),
                DatabaseFactory.getAppDatabase(), false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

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

    private static List<String> onSiteNews() {
        List<String> titles = new ArrayList<>();
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT NewsTitle FROM News WHERE FeedId = ?", "-2")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    private static List<JSONObject> postedLogs() throws Exception {
        URL url = new URL(StandIn.http() + "/standin/posted?path=" + URLEncoder.encode(LOGS, "UTF-8"));
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            JSONArray bodies = new JSONArray(in.useDelimiter("\\A").next());
            List<JSONObject> logs = new ArrayList<>();
            for (int i = 0; i < bodies.length(); i++) {
                logs.add(new JSONObject(bodies.getString(i)));
            }
            return logs;
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void initFetchesTheRulesStoresThemAndMonitorsTheBeaconRegions() throws Exception {
        initAndAwaitRegions();

        List<Rule> rules = Rule.retrieveAll();
        assertEquals(3, rules.size());
        Rule plaza = Rule.getRuleForId(2);
        assertEquals(Rule.Type.geo, plaza.type);
        assertEquals(150.0, plaza.radius, 0);
        assertEquals(3, Rule.getRuleForTone("T-7").id);
        assertEquals(Arrays.asList(2L, 3L), Group.getGroupsWithRuleId(3).get(0).ruleIds);
        assertTrue(PreferencesFactory.getActiveAppPreferences().getPresenceConfigurationEtag().length() > 2);
    }

    @Test
    public void beaconEntryBecomesOnSiteNewsAndANotificationOpeningIt() throws Exception {
        initAndAwaitRegions();

        for (MonitorNotifier notifier : beacons().getMonitoringNotifiers()) {
            notifier.didEnterRegion(new Region("1", null, null, null));
        }

        assertEquals(Arrays.asList("Welcome to the Main Hall"), onSiteNews());
        Notification notification = notifications().get(0);
        assertEquals("presence", notification.getChannelId());
        assertEquals("Welcome to the Main Hall", notification.extras.getString(Notification.EXTRA_TEXT));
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
        await(() -> postedLogs().stream().anyMatch(log -> log.optString("rule_name").equals("Plaza")));
        JSONObject log = postedLogs().stream().filter(l -> l.optString("rule_name").equals("Plaza")).findFirst().get();
        assertEquals("geo", log.getString("rule_type"));
        assertEquals("[2]", log.getJSONArray("rules").toString());
        assertEquals("[11]", log.getJSONArray("groups").toString());
        assertEquals("[101]", log.getJSONArray("reactions").toString());
    }
}
