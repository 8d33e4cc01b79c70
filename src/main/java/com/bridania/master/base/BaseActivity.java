package com.bridania.master.base;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bridania.master.AnalyticActivity;
import com.bridania.master.R;
import com.bridania.master.map.MapConfiguration;
import com.bridania.master.map.multilevel.MultiLevelMapTabActivity;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.ClassFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity in a DrawerLayout: the left drawer is the main menu, one row per screen host, and
 * an optional right drawer is added by the subclass. Content goes into {@code R.id.content_frame}.
 */
public class BaseActivity extends AnalyticActivity {
    /**
     * Read by MapTabActivity without a null check on the extras, so every menu row sends it.
     */
    private static final String EXTRA_DISABLE_MAIN_MENU = "disable_main_menu";

    /**
     * The ordinal indexes the two-slot openable array, so LEFT must stay 0 and RIGHT 1; a third
     * value would overflow it.
     */
    public enum Direction {
        LEFT(GravityCompat.START), RIGHT(GravityCompat.END);

        final int gravity;

        Direction(int gravity) {
            this.gravity = gravity;
        }
    }

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View drawerRight;
    /** Whether each drawer may be opened from code or the home button, by Direction ordinal. */
    private final boolean[] openable = {true, true};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass version installs the drawer layout, because this class's own
        // setContentView only fills the content frame, which has to exist first.
        super.setContentView(R.layout.base_drawer_activity);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Any drawer other than the right one is reported as LEFT, including when no right
                // drawer has been added.
                BaseActivity.this.onDrawerOpened(drawerView == drawerRight ? Direction.RIGHT : Direction.LEFT);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // This runs after the drawer layout is set, because the menu list lives in it.
        setUpMainMenu();
    }

    /**
     * Lists the screen hosts named in R.array.main_menu_classes that exist in this build.
     */
    private void setUpMainMenu() {
        String[] labels = getResources().getStringArray(R.array.main_menu_labels);
        String[] names = getResources().getStringArray(R.array.main_menu_classes);
        final List<String> rows = new ArrayList<>();
        final List<Class<?>> hosts = new ArrayList<>();
        // Labels and class names pair up by index, so the label array must be at least as long as
        // the class array.
        for (int i = 0; i < names.length; i++) {
            // A null host is skipped, and its label is dropped with it.
            Class<?> host = ClassFinder.findClass(this, names[i]);
            // The multi-level map row shows while that map is enabled.
            if (host != null && (host != MultiLevelMapTabActivity.class
                    || PreferencesFactory.getActiveAppPreferences().isMultiLevelMapEnabled())) {
                rows.add(labels[i]);
                hosts.add(host);
            }
        }
        ListView menu = (ListView) findViewById(R.id.main_menu);
        menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        menu.setOnItemClickListener((parent, view, position, id) -> {
            closeDrawer(Direction.LEFT);
            // Rows and hosts grow together, so the clicked position indexes both.
            Intent intent = hosts.get(position) == MultiLevelMapTabActivity.class
                    ? multiLevelMapIntent() : new Intent(this, hosts.get(position));
            startActivity(intent.putExtra(EXTRA_DISABLE_MAIN_MENU, false));
        });
    }

    /**
     * The multi-level map of the active app's basic maps, one level each.
     */
    private Intent multiLevelMapIntent() {
        List<Integer> ids = new ArrayList<>();
        for (MapConfiguration config : MapConfiguration.LOADER.loadAllActive()) {
            // Only SimpleFest configurations become levels, kept in the order loadAllActive
            // returns them.
            if (config.getConfigurationType() == MapConfiguration.ConfigurationType.SimpleFest) {
                // The long id is narrowed to int. An id above Integer.MAX_VALUE would wrap.
                ids.add((int) config.getId());
            }
        }
        return MultiLevelMapTabActivity.createIntent(this, getString(R.string.map_title), "PNG", ids.toArray(new Integer[0]));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This syncs the indicator after a restore, so it matches whether the drawer came back
        // open.
        drawerToggle.syncState();
    }

    /**
     * Inflates the layout into the content frame, so the drawers stay.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Whatever the frame held is removed first, so a second call leaves only the last layout.
        ViewGroup frame = (ViewGroup) findViewById(R.id.content_frame);
        frame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, frame, true);
    }

    /**
     * Locks both drawers closed, or unlocks them; while off, the home button is Up.
     */
    public void setDrawerAllEnabled(boolean enabled) {
        // The left drawer's swipe, open flag and indicator all follow enabled. For the right
        // drawer only the swipe lock changes, and its open flag stays as it was.
        setDrawerEnabled(enabled, enabled, Direction.LEFT);
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
    }

    /**
     * @param swipe whether the user may open the drawer with a swipe
     * @param open whether code and, for the left drawer, the home button may open it
     */
    public void setDrawerEnabled(boolean swipe, boolean open, Direction direction) {
        drawerLayout.setDrawerLockMode(swipe ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, direction.gravity);
        // Only toggleDrawer and the home button read this. Swiping is governed by the lock mode
        // alone.
        openable[direction.ordinal()] = open;
        if (direction == Direction.LEFT) {
            // With the indicator off, the toggle shows the Up arrow, and the home button then
            // finishes the activity.
            drawerToggle.setDrawerIndicatorEnabled(open);
        }
    }

    /**
     * Adds the layout as the right drawer and returns its view.
     */
    public View setDrawerRight(int layoutRes, DrawerLayout.LayoutParams params) {
        // The view is inflated against the DrawerLayout but not attached, so the caller's params
        // apply. Their gravity is then forced to END, whatever was set.
        drawerRight = getLayoutInflater().inflate(layoutRes, drawerLayout, false);
        params.gravity = GravityCompat.END;
        drawerLayout.addView(drawerRight, params);
        return drawerRight;
    }

    public View getDrawerRight() {
        return drawerRight;
    }

    /**
     * Opens the drawer if it is closed and may be opened, else closes it.
     *
     * @return true when the drawer was opened
     */
    public boolean toggleDrawer(Direction direction) {
        // An open drawer is closed even when it may no longer be opened.
        if (isDrawerOpen(direction)) {
            closeDrawer(direction);
            return false;
        }
        // RIGHT never opens while no right drawer has been added.
        if (openable[direction.ordinal()] && hasDrawer(direction)) {
            drawerLayout.openDrawer(direction.gravity);
            return true;
        }
        return false;
    }

    public void closeDrawer(Direction direction) {
        if (hasDrawer(direction)) {
            drawerLayout.closeDrawer(direction.gravity);
        }
    }

    public boolean isDrawerOpen(Direction direction) {
        return drawerLayout.isDrawerOpen(direction.gravity);
    }

    private boolean hasDrawer(Direction direction) {
        // The left drawer is part of the base layout, so it always exists.
        return direction == Direction.LEFT || drawerRight != null;
    }

    /**
     * Called when a drawer has opened.
     */
    public void onDrawerOpened(Direction direction) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The menu does not open over an open right drawer.
            if (!openable[Direction.LEFT.ordinal()]) {
                // The left drawer can't be opened, so home acts as Up.
                finish();
            } else if (!isDrawerOpen(Direction.RIGHT)) {
                toggleDrawer(Direction.LEFT);
            }
            // Home is consumed even when nothing changes.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
