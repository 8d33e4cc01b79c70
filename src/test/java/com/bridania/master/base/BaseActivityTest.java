/*
 * Builds BaseActivity under Robolectric to check its main menu and the home button. The menu's
 * rows follow two parallel string arrays of labels and class names, keeping only the classes
 * ClassFinder finds in this build. Clicking a row must start that class. The home button opens the
 * left drawer while drawers are enabled and finishes the activity once they are not.
 */
package com.bridania.master.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.bridania.master.R;
import com.bridania.master.util.ClassFinder;
import com.sydato.apps.NYCCMobile.android.ExternalWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void theMainMenuListsTheScreenHostsInTheBuildAndEachRowStartsItsHost() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        String[] labels = activity.getResources().getStringArray(R.array.main_menu_labels);
        String[] names = activity.getResources().getStringArray(R.array.main_menu_classes);
        List<String> hosts = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        // Index i of labels belongs to index i of names. A class absent from the build drops its
        // label too, so later rows move up.
        for (int i = 0; i < names.length; i++) {
            if (ClassFinder.findClass(activity, names[i]) != null) {
                hosts.add(names[i]);
                rows.add(labels[i]);
            }
        }
        // At least this host is in the build, so the loop below checks a real row.
        assertTrue(hosts.contains(ExternalWebActivity.class.getName()));

        ListView menu = (ListView) activity.findViewById(R.id.main_menu);
        assertEquals(rows.size(), menu.getCount());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.get(i), menu.getItemAtPosition(i));
            // Clicks by position i with no view; the id passed equals the position.
            menu.performItemClick(null, i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(hosts.get(i), started.getComponent().getClassName());
            // The default is true, so only an extra set to false passes.
            assertFalse(started.getBooleanExtra("disable_main_menu", true));
        }
    }

    @Test
    public void homeOpensTheMenuWhileItIsOnAndIsUpOnceTheDrawersAreOff() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Nothing draws here, so the slide is stepped by hand.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // With the drawer closed and all drawers disabled, home finishes the activity as an up
        // action would.
        activity.closeDrawer(BaseActivity.Direction.LEFT);
        activity.setDrawerAllEnabled(false);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
