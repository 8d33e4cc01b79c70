/*
 * Monitors one beacon region per added rule through the AltBeacon library's application-wide
 * BeaconManager and forwards each region enter or exit to the callback. bind applies scan timing
 * from the active app's preferences and starts the library service. Once the service connects,
 * onBeaconServiceConnect attaches the notifier and starts monitoring every region added so far.
 * Rules added after the connection need another registerAllRegions call. The class implements
 * BeaconConsumer so the library can bind its service through the saved application context.
 */
package com.bridania.master.proximity.manager.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.ProximityCallback;
import com.bridania.master.proximity.models.Rule;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors a beacon region for each beacon rule and triggers the rule when a region is entered or
 * left. Monitoring gives no signal strength, so the rssi passed on is 0.
 */
public class FestBeaconManager implements BeaconConsumer {

    private static final String TAG = "FestBeaconManager";

    private final Context context;
    private final ProximityCallback callback;
    /**
     * The rules' regions as built by addRule. This is the list that registerAllRegions and
     * removeAllRules walk.
     */
    private final List<Region> regions = new ArrayList<>();
    /**
     * Set once the service is connected. The library's own isBound also wants a service messenger,
     * which its scheduled scan jobs (API 26 on) never set.
     */
    private boolean bound;

    private final MonitorNotifier notifier = new MonitorNotifier() {
        @Override
        public void didEnterRegion(Region region) {
            // The region's unique id is the rule id as text, so the callback receives the rule's
            // id.
            callback.triggerRule(region.getUniqueId(), true, 0);
        }

        @Override
        public void didExitRegion(Region region) {
            callback.triggerRule(region.getUniqueId(), false, 0);
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
        }
    };

    public FestBeaconManager(Context context, ProximityCallback callback) {
        // The application context is kept so this long-lived object does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    private BeaconManager manager() {
        // The library keeps one manager per application, so every call here reaches the same
        // instance.
        return BeaconManager.getInstanceForApplication(context);
    }

    public boolean hasManagerEnabled() {
        return PreferencesFactory.getActiveAppPreferences().hasBeaconFrameworkEnabled();
    }

    /**
     * Whether the device has Bluetooth LE and it is on.
     */
    public boolean checkAvailability() {
        try {
            // The library throws BleNotAvailableException when the device has no Bluetooth LE.
            // That case is reported as unavailable.
            return manager().checkAvailability();
        } catch (BleNotAvailableException e) {
            return false;
        }
    }

    /**
     * Starts the beacon service; the regions added so far are monitored once it is connected.
     */
    public void bind() {
        AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
        BeaconManager manager = manager();
        // Scan timing is set before bind, so the service starts with the active app's periods.
        manager.setForegroundScanPeriod(prefs.getForegroundScanPeriod());
        manager.setForegroundBetweenScanPeriod(prefs.getForegroundScanBetweenPeriod());
        manager.setBackgroundScanPeriod(prefs.getBackgroundScanPeriod());
        manager.setBackgroundBetweenScanPeriod(prefs.getBackgroundScanBetweenPeriod());
        // Static setter, so the exit period applies to the whole library, not just this manager.
        BeaconManager.setRegionExitPeriod(prefs.getRegionExitPeriod());
        // Binding completes asynchronously. Regions are monitored only in onBeaconServiceConnect.
        manager.bind(this);
    }

    public void unBind() {
        manager().unbind(this);
        bound = false;
    }

    public boolean isBound() {
        return bound;
    }

    public void addRule(Rule rule) {
        // A null uuid gives a null identifier, which the library treats as matching any uuid.
        // fromInt needs major and minor within 0 to 65535 and throws outside that range.
        regions.add(new Region(String.valueOf(rule.id), rule.uuid == null ? null : Identifier.parse(rule.uuid),
                Identifier.fromInt(rule.major), Identifier.fromInt(rule.minor)));
    }

    public void removeAllRules() {
        // Each region is stopped on its own. A failure is logged, and the region is still dropped
        // from the list.
        for (Region region : regions) {
            try {
                manager().stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                Log.e(TAG, "Region " + region.getUniqueId() + " not removed", e);
            }
        }
        regions.clear();
    }

    public void registerAllRegions() {
        for (Region region : regions) {
            try {
                manager().startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                Log.e(TAG, "Region " + region.getUniqueId() + " not monitored", e);
            }
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        bound = true;
        // Removing before adding keeps a reconnect from attaching the notifier twice and reporting
        // each transition twice.
        manager().removeMonitorNotifier(notifier);
        manager().addMonitorNotifier(notifier);
        registerAllRegions();
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        context.unbindService(connection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return context.bindService(intent, connection, flags);
    }
}
