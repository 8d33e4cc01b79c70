/*
 * Registers one circular geofence per added rule with the Play Services location client and
 * removes them again. The client and the broadcast PendingIntent are static, built once per
 * process by init, and shared by every instance. Call addRule before bind, because bind registers
 * only the geofences already in the list. Transitions reach GeofenceTransitionReceiver through the
 * PendingIntent, not through this class.
 */
package com.bridania.master.proximity.manager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.models.Rule;
import com.bridania.master.util.PermissionsManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers a geofence for each geo rule with the location service, which reports transitions to
 * {@link GeofenceTransitionReceiver}.
 */
public class GeofenceManager {

    private static final String TAG = "GeofenceManager";

    /**
     * Static, so every instance registers with and removes through the same client and intent.
     */
    private static GeofencingClient geofencingClient;
    private static PendingIntent pendingIntent;

    private final Context context;
    private final List<Geofence> geofences = new ArrayList<>();
    private boolean bound;

    public GeofenceManager(Context context) {
        this.context = context.getApplicationContext();
        // init runs on the first construction only. Later instances reuse the static client and
        // intent.
        if (geofencingClient == null) {
            init(this.context);
        }
    }

    /**
     * Builds the process's geofencing client and the intent that the location service fills in with
     * transitions.
     */
    public static void init(Context context) {
        geofencingClient = LocationServices.getGeofencingClient(context);
        // Request code 0 and the same Intent give the same PendingIntent on each call.
        // FLAG_MUTABLE lets the location service add the transition data to it.
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceTransitionReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public boolean hasManagerEnabled() {
        return PreferencesFactory.getActiveAppPreferences().hasGeofenceFrameworkEnabled();
    }

    public boolean checkAvailability() {
        // Only the location permission is checked.
        return PermissionsManager.isLocationPermissionGranted(context);
    }

    /**
     * Registers the geofences added so far.
     */
    public void bind() {
        // Marked bound even when no geofence is registered.
        bound = true;
        registerGeofences();
    }

    public void unBind() {
        removeAllRules();
        bound = false;
    }

    public boolean isBound() {
        return bound;
    }

    public void addRule(Rule rule) {
        // The request id is the rule id as text, so a reported transition names its rule. The
        // radius is cast to float meters.
        geofences.add(new Geofence.Builder()
                .setRequestId(String.valueOf(rule.id))
                .setCircularRegion(rule.latitude, rule.longitude, (float) rule.radius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build());
    }

    public void removeAllRules() {
        // Removing by PendingIntent drops every geofence registered with it, including ones from
        // other instances. Removal is asynchronous, while the local list is cleared at once.
        geofencingClient.removeGeofences(pendingIntent)
                .addOnFailureListener(e -> Log.e(TAG, "Geofences not removed", e));
        geofences.clear();
    }

    public void registerGeofences() {
        // GeofencingRequest.Builder.build throws on an empty list, so nothing is sent when no rule
        // was added.
        if (geofences.isEmpty()) {
            return;
        }
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofences).build();
        geofencingClient.addGeofences(request, pendingIntent)
                .addOnFailureListener(e -> Log.e(TAG, "Geofences not added", e));
    }
}
