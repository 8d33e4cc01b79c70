/*
 * Shows one pager tab per active MapConfiguration returned by MapConfiguration.LOADER, with a
 * right-hand drawer for the pin caddy. updateMap turns each configuration into FragmentParams,
 * picking the fragment class from the configuration type and the employee map preference, and
 * copying all intent extras plus the configuration into the fragment arguments; updateTabs then
 * builds the SimpleFragmentPagerAdapter once. Tabs are keyed by the configuration id as a string,
 * so the initial tab extra, the location and parking extras and later title updates from the map
 * fragments all find their tab through mAdapter.getPosition. The options menu depends on which
 * fragment type the current page holds.
 */
package com.bridania.master.map;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bridania.master.R;
import com.bridania.master.adapter.SimpleFragmentPagerAdapter;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.base.PagerActivity;
import com.bridania.master.map.basic.BasicMapFragment;
import com.bridania.master.map.pro.ProRootMapFragment;
import com.bridania.master.map.pro.category.ProCategoryMapFragment;
import com.bridania.master.map.pro.fest.ProFestMapFragment;
import com.bridania.master.map.pro.location.ProLocationMapFragment;
import com.bridania.master.map.pro.parking.ProParkingMapFragment;
import com.bridania.master.map.pro.path.ProPathMapFragment;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.Utils;

import io.reactivex.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MapTabActivity extends PagerActivity implements BasicMapFragment.TitleUpdateListener,
        ProRootMapFragment.Callback, ProRootMapFragment.ProMapUpdateListener {

    //Tags
    public static final String TAG_PROFEST = "profest";
    public static final String TAG_PROCATEGORY = "procategory";
    public static final String TAG_PROLOCATION = "prolocation";
    public static final String TAG_PROPATH = "propath";
    public static final String TAG_PROEMPLOYEE = "proemployee";
    public static final String TAG_PROPARK = "propark";
    public static final String TAG_SIMPLE_FEST = "simple_fest";
    // Extras
    public static final String EXTRA_SHOW_LOCATION = "show_location";
    public static final String EXTRA_SHOW_PARKING_MAP = "show_parking_map";
    public static final String EXTRA_DISABLE_SLIDE_MENU = "disable_main_menu";
    /**
     * Holds a configuration id, not a pager index; onCreate converts it with mAdapter.getPosition,
     * and 0 means keep the default first tab.
     */
    public static final String EXTRA_INITIAL_TAB = "initial_tab";
    // View
    protected View mDrawerRightView;
    protected List<SimpleFragmentPagerAdapter.FragmentParams> fragmentParams;
    protected SimpleFragmentPagerAdapter mAdapter;
    private boolean showLocation;
    private boolean showParkingMap;
    private int initialTab;
    /**
     * Starts true in updateMap and is cleared as soon as any non-SimpleFest tab is added, so it
     * stays true only when every tab is a BasicMapFragment.
     */
    protected boolean mOnlySimpleMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps one page on each side of the current page alive, bounding how many map fragments
        // exist at once.
        getViewPager().setOffscreenPageLimit(1);

        setTitle(getString(R.string.map_title));

        initialTab = getIntent().getIntExtra(EXTRA_INITIAL_TAB, 0);
        showLocation = getIntent().getBooleanExtra(EXTRA_SHOW_LOCATION, false);
        showParkingMap = getIntent().getBooleanExtra(EXTRA_SHOW_PARKING_MAP, false);

        // The drawer is half the screen wide; see getDrawerParams.
        mDrawerRightView = setDrawerRight(R.layout.map_pin_caddy_slide_over, getDrawerParams(this));

        setDrawerEnabled(false, true, BaseActivity.Direction.RIGHT);

        // getExtras() returns null when the intent carries no extras, so this line and the extras
        // copy in updateMap expect the activity to be started with at least one extra.
        if (getIntent().getExtras().getBoolean(EXTRA_DISABLE_SLIDE_MENU)) {
            setDrawerEnabled(false, false, BaseActivity.Direction.LEFT);
        }

        // updateMap must run before the selection below: it creates mAdapter through updateTabs
        // and may overwrite initialTab. For example, with EXTRA_SHOW_PARKING_MAP set and a ProPark
        // configuration of id 7, initialTab becomes 7 and the tab keyed "7" is selected.
        updateMap();

            /*
            Set the selected tab after the adapter is updated
             */
        if (initialTab != 0) {
            setSelectedNavigationIndex(mAdapter.getPosition(String.valueOf(initialTab)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsManagerVersion4.trackScreenView(this, "Map");
    }

    @Override
    public void onDrawerOpened(BaseActivity.Direction direction) {
        super.onDrawerOpened(direction);
        if (direction == BaseActivity.Direction.RIGHT) {
            AnalyticsManagerVersion4.trackScreenView(this, getResources().getString(R.string.analytics_screen_map_pin_sidebar));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // With no tabs there is no current fragment, so no menu is added. ProLocationMapFragment
        // is tested first and gets the friend menu; other ProRootMapFragment pages get the pin
        // menu; any other page adds nothing here.
        if (mAdapter.getCount() != 0) {
            if (mAdapter.getItem(getViewPager().getCurrentItem()) instanceof ProLocationMapFragment) {
                getMenuInflater().inflate(R.menu.friend_menu, menu);
            } else if (mAdapter.getItem(getViewPager().getCurrentItem()) instanceof ProRootMapFragment) {
                getMenuInflater().inflate(R.menu.pin_menu, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.menu_pins || itemId == R.id.menu_friends) {

                /*
                  Toggle the drawer visibility
                  If it is the friend menu, close the other draw (Assuming it is open)
                 */
            if (toggleDrawer(BaseActivity.Direction.RIGHT)) {
                closeDrawer(BaseActivity.Direction.LEFT);
            }
            return true;
        }

        if (itemId == android.R.id.home) { //close right drawer when clicking back arrow. We do not want the left drawer
            if (!isDrawerOpen(Direction.LEFT)) {
                closeDrawer(Direction.RIGHT);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the View for the right drawer.
     */
    @Override
    public View getDrawerRight() {
        return mDrawerRightView;
    }

    /**
     * Width is half the screen width with integer division; a 1080 pixel screen gives 540, and a
     * 1081 pixel screen also gives 540.
     */
    public static DrawerLayout.LayoutParams getDrawerParams(Context context) {
        return new DrawerLayout.LayoutParams(Utils.getScreenWidth(context) / 2, DrawerLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Rebuilds fragmentParams from scratch on each call, but updateTabs(null) only builds the
     * adapter when none exists, so a later call does not hand the new list to the existing
     * adapter.
     */
    public void updateMap() {

        List<MapConfiguration> activeMaps = MapConfiguration.LOADER.loadAllActive();
        mOnlySimpleMap = true;
        // Prepare the data for the pager adapter
        fragmentParams = new ArrayList<>();
        for (MapConfiguration config : activeMaps) {
            Bundle bundle = new Bundle();
            // Copy the extras
            bundle.putAll(getIntent().getExtras());

            MapConfiguration.ConfigurationType type = config.getConfigurationType();
            bundle.putParcelable(BasicMapFragment.ARG_MAP_CONFIGURATION, config);

            SimpleFragmentPagerAdapter.FragmentParams param;
            // Each case ends with continue, which here acts like break because nothing follows the
            // switch in the loop; a type with no case adds no tab.
            switch (type) {
                case SimpleFest:
                    param = new SimpleFragmentPagerAdapter.FragmentParams(BasicMapFragment.class, config.getDisplayName(),
                            String.valueOf(config.getId()), bundle);
                    fragmentParams.add(param);
                    continue;
                case ProCategory:
                    param = new SimpleFragmentPagerAdapter.FragmentParams(ProCategoryMapFragment.class, config.getDisplayName(),
                            String.valueOf(config.getId()), bundle);
                    fragmentParams.add(param);
                    mOnlySimpleMap = false;
                    continue;
                case ProFest:
                    // ProFest and ProEmployee are mutually exclusive through isEmployeeMapOn: with
                    // it off only the ProFest configuration gets a tab, with it on only
                    // ProEmployee does, and both use ProFestMapFragment. EXTRA_SHOW_LOCATION
                    // selects the ProFest tab only when that tab is added.
                    if (!PreferencesFactory.getActiveMapPreferences().isEmployeeMapOn()) {
                        param = new SimpleFragmentPagerAdapter.FragmentParams(ProFestMapFragment.class, config.getDisplayName(),
                                String.valueOf(config.getId()), bundle);
                        fragmentParams.add(param);
                        mOnlySimpleMap = false;
                        if (showLocation) {
                            // The id is narrowed to int here and turned back into a string when
                            // onCreate looks up the tab.
                            initialTab = (int) config.getId();
                        }
                    }
                    continue;
                case ProLocation:
                    param = new SimpleFragmentPagerAdapter.FragmentParams(ProLocationMapFragment.class, config.getDisplayName(),
                            String.valueOf(config.getId()), bundle);
                    fragmentParams.add(param);
                    mOnlySimpleMap = false;
                    continue;
                case ProPath:
                    param = new SimpleFragmentPagerAdapter.FragmentParams(ProPathMapFragment.class, config.getDisplayName(),
                            String.valueOf(config.getId()), bundle);
                    fragmentParams.add(param);
                    mOnlySimpleMap = false;
                    continue;
                case ProPark:
                    param = new SimpleFragmentPagerAdapter.FragmentParams(ProParkingMapFragment.class, config.getDisplayName(),
                            String.valueOf(config.getId()), bundle);
                    fragmentParams.add(param);
                    mOnlySimpleMap = false;
                    if (showParkingMap) {
                        initialTab = (int) config.getId();
                    }
                    continue;
                case ProEmployee:
                    if (PreferencesFactory.getActiveMapPreferences().isEmployeeMapOn()) {
                        param = new SimpleFragmentPagerAdapter.FragmentParams(ProFestMapFragment.class, config.getDisplayName(),
                                String.valueOf(config.getId()), bundle);
                        fragmentParams.add(param);
                        mOnlySimpleMap = false;
                    }
                    continue;
            }
        }
        // Hide the tab strip when there is only one map
        if (fragmentParams.size() == 1) {
            setTabStripVisible(false);
        }

        updateTabs(null);
    }

    /**
     * Creates the adapter, or updates the tab title of the given configuration.
     *
     * @param updatedConfig nullable, this is the config we are updating from
     */
    private void updateTabs(@Nullable MapConfiguration updatedConfig) {
        // Update tab titles
        if (mAdapter != null) {
            // With an adapter already in place a null configuration changes nothing; the creation
            // path below runs only on the first call.
            if (updatedConfig == null) {
                return;
            }
            // Update the map configuration
            mAdapter.setTabTitle(fragmentParams.get(mAdapter.getPosition(String.valueOf(updatedConfig.getId()))), updatedConfig.getDisplayName());
            // Refresh layout
            mAdapter.notifyDataSetChanged();
        } else {
            // The adapter is built from fragmentParams as it stands at this point.
            mAdapter = new SimpleFragmentPagerAdapter(this, fragmentParams);
            setPagerAdapter(mAdapter);
        }
    }

    /**
     * Basic and pro map fragments report renamed configurations here; the configuration id must
     * match an existing tab's key, since the title update looks the tab up by that id.
     */
    @Override
    public void updateBasicMapTitle(MapConfiguration config) {
        updateTabs(config);
    }

    @Override
    public void onProUpdateCompleted(MapConfiguration newConfiguration) {
        updateTabs(newConfiguration);
    }
}
