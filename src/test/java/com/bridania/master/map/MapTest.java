package com.bridania.master.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bridania.master.R;
import com.bridania.master.StandIn;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.filefetcher.AssetFile;
import com.bridania.master.filefetcher.FileFetcher;
import com.bridania.master.map.basic.BasicMapFragment;
import com.bridania.master.map.multilevel.MultiLevelMapTabActivity;
import com.bridania.master.map.pro.ProRootMapFragment;
import com.bridania.master.map.pro.category.ProCategoryMapFragment;
import com.bridania.master.map.pro.fest.ProFestMapFragment;
import com.bridania.master.map.pro.location.ProLocationMapFragment;
import com.bridania.master.map.pro.parking.ProParkingMapFragment;
import com.bridania.master.map.pro.path.ProPathMapFragment;
import com.bridania.master.map.updaters.MapUpdater;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.LanguageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    /**
     * A bounding box from (0,0) to (1,1) for map types that need coordinates. Basic maps are given
     * none.
     */
    private static final String COORDS = "\"coordinates\": {\"ne_lat\": 1, \"ne_lon\": 1, \"sw_lat\": 0, \"sw_lon\": 0}";
    /**
     * Deleted before each test, so no update is announced unless a test writes this listing.
     */
    private static final File SERVED = new File(StandIn.DATA, "files/map_configurations/12/eng/mapupdate.json");

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtStandIn() {
        PreferencesFactory.getGlobalPreferences().setServerHost(StandIn.http());
        SERVED.delete();
    }

    /**
     * asset_url is derived from the identifier with dashes removed, e.g. "fest-map" gives
     * .../festmap.png.zip. extra is appended after a comma only when it is non-empty.
     */
    private static String map(int appId, String type, String identifier, String name, int version, String extra) {
        return "{\"app_id\": " + appId + ", \"map_type\": \"" + type + "\", \"initial_zoom\": 1, \"max_zoom\": 4,"
                + " \"min_zoom\": 1, \"asset_url\": \"http://files.example/" + identifier.replace("-", "") + ".png.zip\","
                + " \"identifier\": \"" + identifier + "\", \"display_name\": \"" + name + "\","
                + " \"MapVersionNumber\": " + version + (extra.isEmpty() ? "" : ", " + extra) + "}";
    }

    private static String maps(String... maps) {
        return "{\"iOS\": {\"maps\": [" + String.join(", ", maps) + "]}}";
    }

    /** What SplashAppActivity does on the first start (SplashAppActivity.java:118-138). */
    private void loadBundledMaps() {
        for (int appId : PreferencesFactory.getGlobalPreferences().getAppIdList()) {
            AssetFile assetFile = new AssetFile();
            assetFile.setAppId(appId);
            assetFile.setS3FolderName("map_configurations");
            assetFile.setAssetsFolder("maps");
            assetFile.setFileName("mapupdate.json");
            assetFile.setLanguageCode(LanguageUtils.getBestMatchLanguage());
            String json = FileFetcher.getJsonFileFromAssets(context, assetFile);
            if (json != null) {
                MapUpdater.deserializeMapConfig(json);
            }
        }
        MapUpdater.unzipAllMapTiles(context);
    }

    private static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A square width × width picture. PNG is lossless, so the quality argument has no effect.
        Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Serves an update of the bundled basic map whose zip holds a picture of this width. */
    private static void serveUpdate(String zipName, int width) throws Exception {
        // The zip holds one entry, festmap2.png, which becomes the stored image folder after the
        // update.
        File zip = new File(StandIn.DATA, "files/map_assets/12/" + zipName);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("festmap2.png"));
            out.write(png(width));
        }
        String asset = "\"asset_url\": \"" + StandIn.http() + "/map_assets/12/" + zipName + "\"";
        // Swaps the example asset_url for one on the local host. Version 2 is newer than the
        // bundled version 1.
        write(SERVED, maps(map(12, "basic", "fest-map", "Festival Map 2", 2, "")
                .replaceFirst("\"asset_url\": \"[^\"]*\"", asset)).getBytes(StandardCharsets.UTF_8));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls for up to about 5 s (500 × 10 ms). Each round idles the main looper so callbacks
        // posted from background work can run. The final assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static <T extends MapTabActivity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MapTabActivity openMaps() {
        return open(MapTabActivity.class, new Intent().putExtra(MapTabActivity.EXTRA_DISABLE_SLIDE_MENU, false));
    }

    private static Fragment page(MapTabActivity activity, int position) {
        activity.getViewPager().setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // A FragmentPagerAdapter tags pages "android:switcher:<pager id>:<position>". The page
        // exists only after the pager has moved there and the looper has idled.
        return activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + position);
    }

    /** The width of the map picture the page shows, or -1 when it shows the empty view. */
    private static int shownWidth(Fragment page) {
        ImageView image = (ImageView) page.getView().findViewById(R.id.map_image);
        // A page shows either its picture or the empty view, never both.
        if (image.getVisibility() != View.VISIBLE) {
            assertEquals(View.VISIBLE, page.getView().findViewById(R.id.map_basic_empty).getVisibility());
            return -1;
        }
        assertEquals(View.GONE, page.getView().findViewById(R.id.map_basic_empty).getVisibility());
        // This is the decoded width, which can be smaller than the file's: the bundled 64 px
        // picture reads as 32.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static String title(MapTabActivity activity, int position) {
        return String.valueOf(activity.getViewPager().getAdapter().getPageTitle(position));
    }

    @Test
    public void theBundledMapIsLoadedOnFirstStartAndTheMenuOpensItWithoutATabStrip() throws Exception {
        loadBundledMaps();
        assertTrue(MapUpdater.isUsingNewMaps());

        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ListView menu = (ListView) home.findViewById(R.id.main_menu);
        // The row is found by its label, so reordering the menu does not matter.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.main_menu_labels)).indexOf("Map");
        menu.performItemClick(null, row, row);
        MapTabActivity maps = open(MapTabActivity.class, shadowOf(home).getNextStartedActivity());

        assertEquals(1, maps.getViewPager().getAdapter().getCount());
        assertEquals("Festival Map", title(maps, 0));
        // With a single map, the tab strip is hidden.
        assertEquals(View.GONE, maps.findViewById(R.id.tab_strip).getVisibility());
        Fragment page = page(maps, 0);
        assertTrue(page instanceof BasicMapFragment);
        // The bundled 64 px picture, decoded at half size.
        assertEquals(32, shownWidth(page));
    }

    @Test
    public void anAnnouncedUpdateIsDownloadedShownAndRetitlesItsTab() throws Exception {
        // The employee map is off, so the basic map (id 1) is the first tab.
        MapUpdater.deserializeMapConfig(maps(map(12, "employee", "staff", "Staff", 1, COORDS),
                map(12, "basic", "fest-map", "Festival Map", 1, "")));
        serveUpdate("festmap2.png.zip", 40);
        MapTabActivity maps = openMaps();
        BasicMapFragment page = (BasicMapFragment) page(maps, 0);
        assertEquals(32, shownWidth(page));

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.map_update_message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> "Festival Map 2".equals(title(maps, 0)));
        assertEquals(40, shownWidth(page));
        assertEquals(View.GONE, page.getView().findViewById(R.id.progressRoot).getVisibility());
        // Id 1 because the employee map listed first took id 0.
        MapConfiguration stored = MapConfiguration.LOADER.loadMapConfigurationById(12, 1);
        assertEquals(2, stored.getVersionNumber());
        assertEquals("festmap2.png", stored.getImageResourceFolder());
    }

    private MultiLevelMapTabActivity openLevels(String type, Integer... ids) {
        MapUpdater.deserializeMapConfig(maps(map(12, "basic", "fest-map", "Ground", 1, ""),
                map(12, "basic", "upper", "Upper", 1, ""), map(12, "gps", "grounds", "Grounds", 1, COORDS)));
        return open(MultiLevelMapTabActivity.class, MultiLevelMapTabActivity.createIntent(context, "Levels", type, ids));
    }

    @Test
    public void theMultiLevelMapOpensTheGivenLevels() {
        MultiLevelMapTabActivity png = openLevels("PNG", 0, 1);
        assertEquals("Levels", png.getTitle().toString());
        assertEquals(2, png.getViewPager().getAdapter().getCount());
        assertEquals("Upper", title(png, 1));
        assertEquals(32, shownWidth(page(png, 0)));
        assertTrue(page(png, 1) instanceof BasicMapFragment);
        DrawerLayout drawers = (DrawerLayout) png.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(GravityCompat.START));
        Menu menu = new RoboMenu(png);
        png.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_pins));

        // No ids: no tabs.
        assertEquals(0, openLevels("PNG", (Integer[]) null).getViewPager().getAdapter().getCount());

        MultiLevelMapTabActivity gps = openLevels("GPS", 2);
        assertEquals("Grounds", title(gps, 0));
        assertTrue(page(gps, 0) instanceof ProFestMapFragment);
        menu = new RoboMenu(gps);
        gps.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_pins));
    }

    @Test
    public void eachProMapTypeOpensInItsTabAndShowsItsOwnMap() throws Exception {
        MapUpdater.deserializeMapConfig(maps(map(12, "gps", "fest", "Fest", 1, COORDS),
                map(12, "parking", "park", "Parking", 1, COORDS),
                map(12, "friend_finder", "friends", "Friends", 1, COORDS),
                map(12, "roadtrip", "trip", "Road trip", 1, COORDS),
                map(12, "employee", "staff", "Staff", 1, COORDS),
                map(12, "category", "venues", "Venues", 1, COORDS),
                map(12, "overlay", "layers", "Layers", 1, COORDS + ", \"kml_url\": \"http://files.example/a.kml\"")));
        // Each map but the last has a picture of its own width in the cache.
        for (MapConfiguration config : MapConfiguration.LOADER.loadAllActive()) {
            // Maps with ids 0 to 5 get a cached picture of width 20 + id. The overlay map (id 6)
            // has none, so its page shows the empty view (-1).
            if (config.getId() < 6) {
                write(new File(context.getCacheDir(), "maps/12/" + config.getUpdateKey() + "/" + config.getLocalKey()
                        + "/" + config.getImageResourceFolder()), png(20 + (int) config.getId()));
            }
        }
        MapTabActivity maps = openMaps();

        List<Class<?>> types = Arrays.asList(ProFestMapFragment.class, ProParkingMapFragment.class,
                ProLocationMapFragment.class, ProPathMapFragment.class, ProCategoryMapFragment.class,
                ProFestMapFragment.class);
        // There is no 24 because the employee map (id 4) gets no tab. The category map keeps its
        // id of 5 and shows width 25.
        int[] widths = {20, 21, 22, 23, 25, -1};
        assertEquals(types.size(), maps.getViewPager().getAdapter().getCount());
        assertEquals(View.VISIBLE, maps.findViewById(R.id.tab_strip).getVisibility());
        for (int i = 0; i < types.size(); i++) {
            Fragment page = page(maps, i);
            assertEquals(types.get(i), page.getClass());
            assertEquals(widths[i], shownWidth(page));
            // The action bar's menu, rebuilt for the page shown.
            Menu menu = ((Toolbar) maps.findViewById(R.id.action_bar)).getMenu();
            assertEquals(page instanceof ProLocationMapFragment, menu.findItem(R.id.menu_friends) != null);
            assertEquals(!(page instanceof ProLocationMapFragment), menu.findItem(R.id.menu_pins) != null);
        }

        // The pin item opens the right drawer.
        assertTrue(maps.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pins)));
        DrawerLayout drawers = (DrawerLayout) maps.findViewById(R.id.drawer_layout);
        // The drawer opens with an animation. Twenty 50 ms steps with computeScroll give it a
        // second to settle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawers.computeScroll();
        }
        assertTrue(maps.isDrawerOpen(BaseActivity.Direction.RIGHT));
    }

    @Test
    public void aMultiLevelBasicMapUpdateRetitlesItsOwnTab() {
        // Tabs follow the order of the given ids. updateBasicMapTitle must find the tab by
        // configuration, not by position: ground is id 0 but sits in tab 1.
        MultiLevelMapTabActivity png = openLevels("PNG", 1, 0);
        MapConfiguration ground = MapConfiguration.LOADER.loadMapConfigurationById(12, 0);
        ground.setDisplayName("Ground floor");
        png.updateBasicMapTitle(ground);
        assertEquals("Upper", title(png, 0));
        assertEquals("Ground floor", title(png, 1));
    }

    @Test
    public void theUpdateDialogComesOnlyTheFirstTimeThePageShows() throws Exception {
        loadBundledMaps();
        serveUpdate("festmap2.png.zip", 40);
        MapTabActivity maps = openMaps();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.reset();

        Fragment page = page(maps, 0);
        // Hiding and showing the page again must not bring the declined dialog back. The 30 × 10
        // ms wait gives any new check time to answer.
        page.setUserVisibleHint(false);
        page.setUserVisibleHint(true);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUpdateFinishingAfterThePageWasLeftShowsWhenThePageComesBack() throws Exception {
        loadBundledMaps();
        serveUpdate("festmap2.png.zip", 40);
        MapTabActivity maps = openMaps();
        Fragment page = page(maps, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The page's view goes while the update runs, as a pager detaches a page left behind.
        maps.getSupportFragmentManager().beginTransaction().detach(page).commitNow();

        await(() -> "Festival Map 2".equals(title(maps, 0)));
        // The title changed while the page had no view. Attaching it rebuilds the view, which must
        // show the new 40 px picture.
        maps.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        assertEquals(40, shownWidth(page));
    }

    private static Boolean check(MapConfiguration config) throws Exception {
        // Stays null until the callback runs, so await can tell "no answer yet" from an answer of
        // false.
        AtomicReference<Boolean> result = new AtomicReference<>();
        MapUpdater.checkUpdate(config, result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void noUpdateWithoutAServedNewerEntryAndAFailedDownloadKeepsTheStoredMap() throws Exception {
        loadBundledMaps();
        MapConfiguration config = MapConfiguration.LOADER.loadMapConfigurationById(12, 0);
        // Three cases give no update: nothing served, only another identifier (even at version 5),
        // and the same identifier at the same version.
        assertFalse(check(config));
        write(SERVED, maps(map(12, "basic", "other-map", "Other", 5, "")).getBytes(StandardCharsets.UTF_8));
        assertFalse(check(config));
        write(SERVED, maps(map(12, "basic", "fest-map", "Same", 1, "")).getBytes(StandardCharsets.UTF_8));
        assertFalse(check(config));

        // A newer entry whose zip is not served.
        serveUpdate("missing.png.zip", 40);
        // The listing stays but its zip is removed, so the check reports an update and the
        // download then fails.
        new File(StandIn.DATA, "files/map_assets/12/missing.png.zip").delete();
        assertTrue(check(config));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Bitmap[]> shown = new AtomicReference<>();
        MapUpdater.updateBasicMap(activity, activity.getWindowManager().getDefaultDisplay(), config,
                bitmap -> shown.set(new Bitmap[] {bitmap}));
        await(() -> shown.get() != null);
        // A failed download hands the callback null, and the stored configuration stays at version
        // 1 with its old name.
        assertNull(shown.get()[0]);
        MapConfiguration stored = MapConfiguration.LOADER.loadMapConfigurationById(12, 0);
        assertEquals(1, stored.getVersionNumber());
        assertEquals("Festival Map", stored.getDisplayName());
    }

    @Test
    public void configurationsAreKeptPerAppAndIdAndTheWipeTakesOnlyTheActiveAppsMaps() throws Exception {
        loadBundledMaps();
        MapUpdater.deserializeMapConfig(maps(map(12, "basic", "fest-map", "Renamed", 1, ""),
                map(12, "basic", "upper", "Upper", 1, "")));
        MapUpdater.deserializeMapConfig(maps(map(13, "basic", "other", "Other app", 1, "")));
        List<MapConfiguration> active = MapConfiguration.LOADER.loadAllActive();
        assertEquals(2, active.size());
        assertEquals("Renamed", active.get(0).getDisplayName());
        assertEquals("Upper", active.get(1).getDisplayName());
        // Cached pictures live under maps/<app id>/<update key>/<local key>/<image folder>. For
        // the bundled map that is basic/fest_map/festmap.png.
        File cached = new File(context.getCacheDir(), "maps/12/basic/fest_map/festmap.png");
        write(cached, png(10));

        // The wipe takes app 12's configurations and cached pictures and turns off the new maps.
        // App 13's single configuration stays.
        MapConfiguration.clearActiveMapData(context);
        assertTrue(MapConfiguration.LOADER.loadAllActive().isEmpty());
        assertFalse(cached.exists());
        assertEquals(1, MapConfiguration.LOADER.loadAll(13).size());
        assertFalse(MapUpdater.isUsingNewMaps());
    }
}
