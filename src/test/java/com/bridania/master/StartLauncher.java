/*
 * Walks the app's first start from its launch intent to the landing activity. start() builds each
 * activity from the intent the previous one started, idles the main looper, saves a screenshot,
 * and stops when the class name equals the launch_landing_activity string. nextActivity() polls
 * the application's shadow, running any started services, until an activity is started. onboard()
 * steps through the ViewPager's pages, answering permission requests and dialogs on the way. The
 * saved counter numbers the PNGs in the order the screens are reached.
 */
package com.bridania.master;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bridania.master.onboarding.OnboardingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command (mvn -q test -Dtest=StartLauncher): the app's first start on a
 * fresh device. With the app's servers pointed at the stand-in, it starts the manifest's launcher
 * activity under the manifest's application class and follows each screen the app opens, as a
 * user would: on the onboarding pages it taps each page's button, allows what the app asks for
 * and accepts its dialogs, until the landing screen. Each screen it reaches is saved as a PNG under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {

    private static final File SCREENS = new File("target/start");
    /** The button that goes on, on each onboarding page. */
    private static final int[] NEXT = {R.id.location_continue_btn, R.id.onboarding_onsite_notification_next_btn,
            R.id.onboarding_garmevel_next_btn, R.id.social_save_btn, R.id.onboarding_share_setup_continue_btn,
            R.id.continue_btn, R.id.skip_button, R.id.push_tag_save_btn};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts saved screens; it prefixes each file name, so files sort in visit order.
     */
    private int saved;

    @Test
    public void start() throws Exception {
        // Facebook setup and the server addresses must be in place before the launch activity is
        // built, since it may start network work at once.
        StartHost.startFacebookSdk(app);
        StartHost.pointAtStandIn();
        SCREENS.mkdirs();
        String landing = app.getString(R.string.launch_landing_activity);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (true) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            idle();
            save(activity, type.getSimpleName());
            if (type.getName().equals(landing)) {
                System.out.println("Reached the landing screen; screens saved in " + SCREENS.getAbsolutePath());
                return;
            }
            if (activity instanceof OnboardingActivity) {
                onboard(activity);
            }
            // The next intent is taken before the current activity is paused and stopped. Only a
            // finishing activity is destroyed, so the others stay alive as on a back stack.
            intent = nextActivity();
            controller.pause().stop();
            if (activity.isFinishing()) {
                controller.destroy();
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start its next screen, starting the services it asks for meanwhile. */
    private Intent nextActivity() throws Exception {
        // Polls up to 3000 times with a 10 ms sleep and an idle each time, about thirty seconds
        // plus idle time.
        for (int i = 0; i < 3000; i++) {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // Services of packages this device lacks (Google Play services) do not start.
                if (service.getComponent() != null) {
                    Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    // Each started service gets create() and one startCommand with flags 0 and
                    // start id 1.
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
            idle();
        }
        throw new AssertionError("the app opened no next screen");
    }

    /** Goes through the onboarding pages as a user does. */
    private void onboard(Activity onboarding) throws Exception {
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.onboarding_pager);
        // The shadow keeps returning the last permission request, so the one already answered is
        // remembered to avoid answering it twice.
        ShadowActivity.PermissionsRequest answered = null;
        int shown = pager.getCurrentItem();
        while (!onboarding.isFinishing()) {
            Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
            if (pager.getCurrentItem() != shown) {
                shown = pager.getCurrentItem();
                // Lets the pager's slide to the new page come to rest before the page is saved.
                int rest = shown * (pager.getWidth() + pager.getPageMargin());
                for (int frame = 0; frame < 300 && pager.getScrollX() != rest; frame++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    pager.computeScroll();
                }
                save(onboarding, "OnboardingActivity-" + page.getClass().getSimpleName());
            }
            View next = null;
            // The first visible button in NEXT order is clicked, so when several are on one page
            // the earlier id in the array wins.
            for (int id : NEXT) {
                View button = page.getView().findViewById(id);
                if (next == null && button != null && button.getVisibility() == View.VISIBLE) {
                    next = button;
                }
            }
            next.performClick();
            idle();
            // Idles after each round and repeats while a new permission request or a showing
            // dialog was handled, since answering one can lead to another.
            for (boolean asked = true; asked; idle()) {
                ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                asked = request != null && request != answered;
                if (asked) {
                    answered = request;
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    int[] granted = new int[request.requestedPermissions.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    // Every requested permission is granted on the app's shadow. The activity then
                    // gets its result by this direct call with all codes set to granted.
                    onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                } else if (dialog != null && dialog.isShowing()) {
                    asked = true;
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
        }
    }

    private void save(Activity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        // A window with zero width has not been laid out yet, so it is laid out at 480×800 before
        // drawing.
        if (window.getWidth() == 0) {
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The first screen saved is named 01-<activity class>.png.
        File file = new File(SCREENS, String.format("%02d-%s.png", ++saved, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
