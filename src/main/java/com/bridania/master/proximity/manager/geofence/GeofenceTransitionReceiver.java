/*
 * Turns a geofencing broadcast from the Play services location API into rule triggers. The event
 * is parsed from the intent, and dropped with a warning when it has an error or no geofences. Each
 * triggering geofence's request id then goes to the proximity manager, together with whether the
 * transition was an entry.
 */
package com.bridania.master.proximity.manager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridania.master.proximity.ProximityManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the location service's geofence transitions and triggers the geofences' rules.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    private static final String TAG = "GeofenceTransition";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
            Log.w(TAG, "Geofence event with an error or no geofences");
            return;
        }
        // The manager is set up here as well, since the broadcast may arrive before anything else
        // has done it.
        if (ProximityManager.getInstance() == null) {
            ProximityManager.init(context.getApplicationContext());
        }
        // Exit and dwell transitions both count as not entered.
        boolean entered = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            ProximityManager.getInstance().triggerRule(geofence.getRequestId(), entered, 0);
        }
    }
}
