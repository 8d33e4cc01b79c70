/*
 * Entry activity that gathers launch hints from a notification extra or from the deep-link query
 * string into the intent, then picks the next screen by app mode. In the two fest-app modes it
 * pins the active app to the master app and wipes stored data when that id changed. In promoter
 * mode it wipes only when the recorded master id differs, then routes to onboarding or the app
 * splash. Every route ends in launchActivity, which forwards this intent's extras and finishes
 * this activity. clearAppData resets databases, preferences, map data, the social login and
 * notification channels together.
 */
package com.bridania.master;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.facebook.FacebookFragment;
import com.bridania.master.map.MapConfiguration;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.NotificationChannelUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class SplashPromoterActivity extends AnalyticActivity {

    private static final String TAG = "SplashPromoterActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started on top of an existing task, this copy closes at once, so the running stack is
        // shown and no data is reset.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        String notificationMessage = getIntent().getStringExtra("NOTIFICATION_MSG");
        // Only a non-empty message is forwarded, and a later deep-link parameter that calls
        // putLaunchExtra replaces it.
        if (notificationMessage != null && !"".equalsIgnoreCase(notificationMessage)) {
            putLaunchExtra("NOTIFICATION_MSG", notificationMessage);
        }

        String eventUrl = getIntent().getDataString();
        if (!TextUtils.isEmpty(eventUrl)) {
            try {
                // Query parameters come back in their order of appearance, and unknown names are
                // skipped; e.g. a query of StageId=5&ArtistId=9 yields the stage and then the
                // artist, and the artist wins because each putLaunchExtra overwrites the previous
                // one.
                List<NameValuePair> urlParams = URLEncodedUtils.parse(new URI(eventUrl), "UTF-8");
                for (NameValuePair pair : urlParams) {
                    final String paramName = pair.getName();
                    final String paramValue = pair.getValue();
                    if ("MapPinId".equals(paramName)) {
                        putLaunchExtra("SPECIAL_LAUNCH_MAP", paramValue);
                    } else if ("StageId".equals(paramName)) {
                        putLaunchExtra("SPECIAL_LAUNCH_STAGE", paramValue);
                    } else if ("ArtistId".equals(paramName)) {
                        putLaunchExtra("SPECIAL_LAUNCH_ARTIST", paramValue);
                    } else if ("AppId".equals(paramName)) {
                        // A non-numeric AppId value throws NumberFormatException, which the catch
                        // below takes like a malformed URI.
                        PreferencesFactory.getGlobalPreferences().putActiveAppId(Integer.parseInt(paramValue));
                    } else if ("pin".equals(paramName)) {
                        putLaunchExtra("SPEACIAL_LAUNCH_EVENTBRITE", paramValue);
                    }
                }
            } catch (URISyntaxException | NumberFormatException e) {
                // a malformed data URI, or a non-numeric AppId and what follows it, is ignored
            }
        }

        final GlobalPreferences globalPreferences = PreferencesFactory.getGlobalPreferences();
        final GlobalPreferences.AppMode appMode = globalPreferences.getAppMode();
        switch (appMode) {
            case FEST_APP:
            case FEST_TOUR:
                // Read before it is overwritten, so a switch of active app can be detected.
                int lastActiveAppId = globalPreferences.getActiveAppId();

                // In these modes the active app is always the master app.
                globalPreferences.putActiveAppId(globalPreferences.getMasterAppId());
                // Data is wiped, onboarding reset and the cache directory emptied only when the
                // active app changed; setOnboardingCompleted runs after clearAppData, which clears
                // the global preferences, so the clear cannot undo it.
                if (lastActiveAppId != globalPreferences.getActiveAppId()) {
                    clearAppData();
                    PreferencesFactory.getGlobalPreferences().setOnboardingCompleted(false);
                    trimCache(getApplicationContext());
                }
                // Stored after any clearAppData call, since that call clears the global
                // preferences holding this value.
                globalPreferences.setLastMasterAppId(globalPreferences.getMasterAppId());
                launchActivity(LaunchManager.getSplashAppActivity());
                break;
            case FEST_PROMOTER:
                // A wipe happens only when a previous master id was recorded (anything but -999)
                // and differs from the current one; e.g. last 12 and current 15 clears, while last
                // -999 does not.
                if (globalPreferences.getLastMasterAppId() != -999 && globalPreferences.getLastMasterAppId() != globalPreferences.getMasterAppId()) {
                    clearAppData();
                }
                globalPreferences.setLastMasterAppId(globalPreferences.getMasterAppId());

                // With onboarding pending and enabled, the active app becomes the master app, so
                // the check below goes to the app splash unless the master id is itself -999.
                if (!PreferencesFactory.getGlobalPreferences().isOnboardingComplete()) {
                    if (PreferencesFactory.getGlobalPreferences().isOnboardingEnabled()) {
                        globalPreferences.putActiveAppId(globalPreferences.getMasterAppId());
                    }
                }

                // An active app id of -999 routes to onboarding; any other id goes to the app
                // splash.
                if (globalPreferences.getActiveAppId() == -999) {
                    launchActivity(LaunchManager.getOnboardingClass(getApplicationContext()));
                } else {
                    launchActivity(LaunchManager.getSplashAppActivity());
                }
                break;
            default:
                // Any app mode outside these three cases stops startup with an exception.
                throw new RuntimeException("Unknown app mode: " + appMode.name());
        }
    }

    /**
     * Deletes the whole cache directory, the directory itself included, and swallows any exception
     * so startup continues.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes children depth-first, then the directory or file itself, and returns false at the
     * first child that fails, leaving the rest in place; a plain file skips the loop and is
     * deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Both extras are single slots, so only the name and value of the last call reach the launched
     * activity.
     */
    private void putLaunchExtra(String extra, String data) {
        getIntent().putExtra("SPEACIAL_LAUNCH", extra);
        getIntent().putExtra("SPEACIAL_LAUNCH_DATA", data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies every extra of the incoming intent, launch hints included, onto the new intent;
     * CLEAR_TOP removes activities above an existing instance of the target, finishing keeps the
     * splash off the back stack, and overridePendingTransition(0, 0) removes the switch animation.
     */
    private void launchActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtras(getIntent());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    private void clearAppData() {
        // The social login is logged out first, before the stored data is reset.
        FacebookFragment.getInstance(getSupportFragmentManager()).logout();

        ModelCore.purgeCache();

        DatabaseFactory.getAppDatabase().dropAndCreateDatabase();
        // The proximity database is reset only if the active app preferences enable it, and they
        // are read here before they are cleared below.
        if (PreferencesFactory.getActiveAppPreferences().hasProximityFrameworkEnabled()) {
            DatabaseFactory.getProximityDatabase().dropAndCreateDatabase();
        }
        DatabaseFactory.getUserDatabase().dropAndCreateDatabase();

        MapConfiguration.clearActiveMapData(this);

        PreferencesFactory.getActiveAppPreferences().clear();
        PreferencesFactory.getGlobalPreferences().clear();
        PreferencesFactory.getFestUserPreferences().clear();
        PreferencesFactory.getGCMPreferences().clear();
        PreferencesFactory.getActiveAppSpecificPreferences().clear();
        PreferencesFactory.getActiveMapPreferences().clear();
        PreferencesFactory.getEventPreferences().clear();
        PreferencesFactory.getActiveSocialPreferences().clear();
        PreferencesFactory.getActivePhotoBingoPreferences().clear();
        PreferencesFactory.getActivePoiExplorePreferences().clear();

        NotificationChannelUtils.deleteAllNotificationChannels(this);
    }
}
