/*
 * Splash screen that starts background services and startup work, then forwards to the right first
 * screen and finishes. When onboarding is complete, a countdown of the configured splash time sets
 * splashTimeElapsed. launchIfReady forwards only once that flag and resumed are both true, so both
 * onFinish and onResume try the launch. When onboarding is incomplete no countdown runs, and the
 * launch happens once StartupTasks reports an update. A Google API client, connected from onStart
 * to onStop, stores the last known location.
 */
package com.bridania.master;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.bridania.master.citizen.CitizenManager;
import com.bridania.master.filefetcher.AssetFile;
import com.bridania.master.filefetcher.FileFetcher;
import com.bridania.master.garmevel.FestGarmevelManager;
import com.bridania.master.map.updaters.MapUpdater;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.ProximityManager;
import com.bridania.master.push.gcm.GCMUtils;
import com.bridania.master.push.gcm.RegistrationIntentService;
import com.bridania.master.sharing.LocationShareManager;
import com.bridania.master.sync.SyncService;
import com.bridania.master.util.ClassFinder;
import com.bridania.master.util.LanguageUtils;
import com.bridania.master.util.PermissionsManager;
import com.bridania.master.util.StartupTasks;
import com.bridania.master.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.altbeacon.beacon.BeaconManager;

import java.util.ArrayList;

public class SplashAppActivity extends AnalyticActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = "SplashAppActivity";

    private GoogleApiClient googleApiClient;
    private long connectStartTime;
    /**
     * Starts true so that a countdown ending before the first onPause can still launch; onPause
     * clears it and onResume sets it again.
     */
    private boolean resumed = true;
	boolean splashTimeElapsed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        if(PreferencesFactory.getGlobalPreferences().isOnboardingComplete()) {
            long splashMillis = PreferencesFactory.getActiveAppPreferences().getSplashDisplayTime();
            // With the tick interval equal to the total time, only onFinish matters; for a display
            // time of 2000 ms it fires about 2 s later.
            new CountDownTimer(splashMillis, splashMillis) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                	splashTimeElapsed = true;
                    launchIfReady();
                }
            }.start();
        }

        googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        if (GCMUtils.checkGooglePlayServices(this)) {
            // Push registration runs only when Google Play Services is usable on this device.
            Intent service = new Intent(this, RegistrationIntentService.class);
            startService(service);
        }

        // Shows a toast when the presence settings match these test-environment values and both
        // the proximity and beacon frameworks are on.
        if ((Utils.getPresenceUrl().contains("beacons-") || Utils.getPresenceExpoId() == 95) && ProximityManager.hasProximityFrameworkEnabled() && PreferencesFactory.getActiveAppPreferences().hasBeaconFrameworkEnabled()) {
            Toast.makeText(this, "Application is using the beacon test environment!", Toast.LENGTH_LONG).show();
        }

        if (PreferencesFactory.getActiveAppPreferences().isSyncLoggedIn()) {
            startService(new Intent(this, SyncService.class));
        }

        // Everything in this listener runs after StartupTasks reports an update, not during
        // onCreate itself.
        new StartupTasks(getApplicationContext(), new StartupTasks.StartupTasksListener() {
            @Override
            public void onStartupTasksUpdated() {
                //Initialize Citizen Manager
                CitizenManager.initialize(PreferencesFactory.getActiveAppPreferences().getCitizenAppId(),
                        PreferencesFactory.getGlobalPreferences().getDeviceId(), new CitizenManager.OnCompleteListener() {
							@Override
							public void onError() {}
                            @Override
                            public void onComplete() {
                                // The push token is posted only if it has not been posted before;
                                // Citizen errors are ignored.
                                if (!PreferencesFactory.getActiveAppPreferences().postedPushTokenToCitizen()) {
                                    CitizenManager.postPushToken(GCMUtils.getRegistrationId());
                                }
                            }
                        });

                BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
                beaconManager.setRegionStatePeristenceEnabled(false);

                // Reading assets and unzipping tiles runs off the main thread, on AsyncTask's
                // shared serial executor.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs when onboarding is incomplete or new maps are not in use. For each
                        // app id that is not a promoter master, the bundled mapupdate.json for the
                        // best-match language is parsed if present, and then all map tiles are
                        // unzipped.
                        if (!PreferencesFactory.getGlobalPreferences().isOnboardingComplete() || !MapUpdater.isUsingNewMaps()) {
                            ArrayList<Integer> appIds = PreferencesFactory.getGlobalPreferences().getAppIdList();
                            for (int i = 0; i < appIds.size(); ++i) {
                                if (!Utils.isAppIdPromoterMaster(appIds.get(i))) {
                                    AssetFile assetFile = new AssetFile();
                                    assetFile.setAppId(appIds.get(i));
                                    assetFile.setS3FolderName("map_configurations");
                                    assetFile.setAssetsFolder("maps");
                                    assetFile.setFileName("mapupdate.json");
                                    assetFile.setLanguageCode(LanguageUtils.getBestMatchLanguage());

                                    String baseMapJson = FileFetcher.getJsonFileFromAssets(getApplicationContext(), assetFile);
                                    if (baseMapJson != null) {
                                        MapUpdater.deserializeMapConfig(baseMapJson);
                                    }
                                }
                            }

                            MapUpdater.unzipAllMapTiles(getApplicationContext());
                        }
                    }
                });

                //Initialize Garmevel Manager
                if (PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkEnabled()
                        && PermissionsManager.isMicrophonePermissionsGranted(getApplicationContext())) {
                    FestGarmevelManager.init(getApplication(), PreferencesFactory.getActiveAppPreferences().hasGarmevelFrameworkPresenceEnabled());
                }

                // When onboarding is incomplete no countdown was started, so this is the only
                // place that leaves the splash screen.
                if (!PreferencesFactory.getGlobalPreferences().isOnboardingComplete()) {
                    startActivity(getLaunchIntent(getApplicationContext(), new Intent()));
                    finish();
                }
            }
        });
    }

    @Override
    public boolean isAutomaticTrackingEnabled() {
        return true;
    }

    final void launchIfReady() {
        // Example: if the countdown ends while the activity is paused, nothing happens until
        // onResume sets resumed and calls this again; if onResume comes first, onFinish does the
        // launch.
        if (splashTimeElapsed && resumed) {
            startActivity(getLaunchIntent(this, new Intent()));
            finish();
        }
    }

    @Override
    protected void onResume() {
        resumed = true;
        launchIfReady();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // Proximity monitoring is started as the splash closes, and only once onboarding is
        // complete.
        if(PreferencesFactory.getGlobalPreferences().isOnboardingComplete()) {
            ProximityManager.init(getApplicationContext());
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The result arrives asynchronously in onConnected or onConnectionFailed; the start time
        // is recorded so onConnected can turn it into an elapsed time.
        googleApiClient.connect();
        connectStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        // The client is disconnected on every stop, so it is connected only while the activity is
        // visible.
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * The empty body ignores the back key, so the splash cannot be dismissed before it forwards.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        connectStartTime = System.currentTimeMillis() - connectStartTime;
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                // getLastLocation can return null when no fix is known; in that case nothing is
                // stored or shared.
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null) {
                    double mLatitude = location.getLatitude();
                    double mLongitude = location.getLongitude();
                    PreferencesFactory.getGlobalPreferences().setLatitude(mLatitude);
                    PreferencesFactory.getGlobalPreferences().setLongitude(mLongitude);
                    if (PreferencesFactory.getActiveSocialPreferences().isFacebookLoggedIn()) {
                        // Share the last known location
                        LocationShareManager.triggerLocationSharePush(location);
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only resolvable failures are handled, by launching the resolution screen with a local
        // request code; other failures leave no location update.
        if (result.hasResolution()) {
            try {
                int REQUEST_PLAY_SERVICES = 9000;
                result.startResolutionForResult(this, REQUEST_PLAY_SERVICES);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Return the intent for the activity the application should launch into
     */
    public static Intent getLaunchIntent(Context context, Intent launchIntent) {
    	// Onboarding is chosen only when it is incomplete and enabled; when onboarding is
    	// disabled, an incomplete state falls through to the checks below.
    	if (!PreferencesFactory.getGlobalPreferences().isOnboardingComplete() && PreferencesFactory.getGlobalPreferences().isOnboardingEnabled()) {
    		launchIntent.setClass(context, LaunchManager.getOnboardingClass(context));
    	} else if (!PreferencesFactory.getGlobalPreferences().isPromoterApp()
                || PreferencesFactory.getGlobalPreferences().getMasterAppId() != PreferencesFactory.getGlobalPreferences().getActiveAppId()) {
            // Example: a promoter app with master id 5 and active id 7 lands here; with active id
            // 5 it takes the onboarding-finish branch instead.
            Class<?> activityClass = ClassFinder.findClass(context, context.getString(R.string.launch_landing_activity));
            if (activityClass != null) {
                launchIntent.setClass(context, activityClass);
            } else {
                // A class name that is missing or cannot be resolved is a configuration error, so
                // startup fails at once instead of launching nothing.
                throw new IllegalStateException("STARTUP_HANDLER launch mode MUST have R.string.launch_landing_activity properly defined");
            }
        }else {
            Class<?> activityClass = ClassFinder.findClass(context, context.getString(R.string.launch_onboarding_finish));
            if (activityClass != null) {
                launchIntent.setClass(context, activityClass);
            } else {
                throw new IllegalStateException("STARTUP_HANDLER launch mode MUST have R.string.launch_onboarding_finished properly defined");
            }
        }

        // The caller's intent is changed in place and returned, so any extras it already holds are
        // kept.
        return launchIntent;
    }
}
