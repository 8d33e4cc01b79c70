/*
 * Loads a lineup package for the tests, then starts the landing screen and reads its views back as
 * plain text. The JSON's StartTime and EndTime values are moved by the current festival time, so
 * events fall before, during or after the test run. The text is then fed to ModelCore after its
 * cache is purged. configure can swap the Resources that the preference stores read from. launch,
 * settle and await run the main looper with real sleeps so that background loads can finish. The
 * finder helpers return fragments, flattened row texts and action-bar spinners. Tests apply a
 * package before they call launch.
 */
package com.bridania.master.lineup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.TimeUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lineup tests' host: it applies the test package (src/test/resources/lineup/package.json),
 * whose start and end times are seconds from the run's festival time, and starts the landing.
 */
final class LineupHost {

    /** The festival time the package's times were counted from. */
    static long now;

    private LineupHost() {
    }

    /**
     * The "\\A" delimiter makes next() return the whole stream as one token. An empty resource
     * leaves no token for next() to return.
     */
    static void applyPackage(String resource) {
        InputStream in = LineupHost.class.getResourceAsStream(resource);
        applyJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    static void applyJson(String json) {
        // This is reset on every call. When a test applies a second package, now moves to the
        // later time, but the times already shifted stay where they were.
        now = TimeUtils.getCurrentUserTimeAsFestivalTime();
        // Only a quoted key, a colon, exactly one space and an integer match, so any other spacing
        // is left unshifted. For example, with now = 1000000, "StartTime": -3600 becomes
        // "StartTime": 996400.
        Matcher m = Pattern.compile("\"(StartTime|EndTime)\": (-?\\d+)").matcher(json);
        StringBuffer shifted = new StringBuffer();
        while (m.find()) {
            // The replacement holds only quotes, letters, digits and a possible minus sign, so it
            // contains no '$' or '\\' that appendReplacement would treat specially.
            m.appendReplacement(shifted, "\"" + m.group(1) + "\": " + (now + Long.parseLong(m.group(2))));
        }
        // Copies the text after the last match, so keys other than StartTime and EndTime pass
        // through unchanged.
        m.appendTail(shifted);
        ModelCore.purgeCache();
        // The shifted text is encoded as UTF-8, matching the charset the Scanner used to read the
        // resource.
        ModelCore.getCore().updateCoreData(new ByteArrayInputStream(shifted.toString().getBytes(StandardCharsets.UTF_8)),
                DatabaseFactory.getAppDatabase(), false);
    }

    /**
     * Gives the app configuration values other than its resources' (resource id, value, ...), as
     * another build of the app would: the preference stores read the context handed to them.
     */
    static void configure(Object... idsAndValues) {
        // The arguments are read as pairs of (Integer id, value). If an id repeats, its last value
        // wins. A non-Integer id throws ClassCastException, and an odd count reads past the end of
        // the array.
        Map<Integer, Object> values = new HashMap<>();
        for (int i = 0; i < idsAndValues.length; i += 2) {
            values.put((Integer) idsAndValues[i], idsAndValues[i + 1]);
        }
        Application app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // The copy shares the base assets, metrics and configuration. Only the three lookups below
        // are overridden; every other lookup reads the real resources.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // The stored value is cast to the type asked for, so a value of the wrong type for
                // its id fails only when that id is looked up.
                return values.containsKey(id) ? (String) values.get(id) : super.getString(id);
            }

            @Override
            public boolean getBoolean(int id) {
                return values.containsKey(id) ? (Boolean) values.get(id) : super.getBoolean(id);
            }

            @Override
            public int getInteger(int id) {
                return values.containsKey(id) ? (Integer) values.get(id) : super.getInteger(id);
            }
        };
        // The wrapper returns itself as its application context. Code that calls
        // getApplicationContext() therefore still sees the overriding resources rather than the
        // real application's.
        PreferencesFactory.init(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    static ActivityController<LineupTabActivity> launch() {
        // setup() takes the activity through create, start and resume on the main looper.
        ActivityController<LineupTabActivity> controller = Robolectric.buildActivity(LineupTabActivity.class).setup();
        // The condition is always false, so every launch waits the full 300 ms for the first
        // loads.
        settle(() -> false, 300);
        return controller;
    }

    /** Runs the main looper, with time for background loads, until done or the time is up. */
    static void settle(BooleanSupplier done, long millis) {
        // The deadline is fixed once. The looper is idled before each check, so done always sees
        // the latest posted work. Even with millis of 0, the looper is idled once.
        for (long end = System.currentTimeMillis() + millis; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                // The short sleep gives background threads time to post their results before the
                // next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption becomes an unchecked exception, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    static void await(String what, BooleanSupplier done) {
        // Waits up to 5 s. The assertion evaluates done again and reports what when the condition
        // is still false.
        settle(done, 5000);
        assertTrue(what, done.getAsBoolean());
    }

    /** The landing's page or footer fragment of the class; its view exists. */
    static <T extends Fragment> T fragment(LineupTabActivity activity, Class<T> type) {
        // Only fragments added directly to the support manager are searched. A fragment whose view
        // is not yet created is skipped, so a page that has not been built counts as missing.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Each row of the list as the texts it shows, joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convert view makes the adapter inflate a fresh row. When the list has header
            // views, its count and adapter include them, so headers appear among the rows.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static String texts(View view) {
        // Invisible or gone views add nothing. A hidden branch adds no text even when its children
        // are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // The separator goes only between non-empty texts. For example, children "A", "" and
            // "B" give "A | B".
            texts.append(texts.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return texts.toString();
    }

    /** The action bar's spinner whose adapter is of the class, or null. */
    static Spinner actionBarSpinner(View root, Class<?> adapterType) {
        // Depth-first in child order. The first spinner whose adapter matches is returned, even if
        // a later spinner also matches.
        if (root instanceof Spinner && adapterType.isInstance(((Spinner) root).getAdapter())) {
            return (Spinner) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Spinner spinner = actionBarSpinner(((ViewGroup) root).getChildAt(i), adapterType);
            if (spinner != null) {
                return spinner;
            }
        }
        return null;
    }
}
