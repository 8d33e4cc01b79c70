package com.bridania.master.eventalert;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.Event;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;

import org.json.JSONException;

/**
 * The user's event alerts as a whole.
 */
public class Alert {

    private Alert() {
    }

    /**
     * Re-arms each stored event alert for its event's current start time, after new package data
     * has been written. Alerts of events the package no longer has stay as they are.
     */
    public static void updateEventAlerts() {
        // Rows are updated while this cursor is still open. Only AlertTime changes, so the
        // EventIds being read stay the same.
        try (Cursor c = DatabaseFactory.getUserDatabase().rawQuery("SELECT EventId FROM EventAlerts")) {
            while (c.moveToNext()) {
                long eventId = c.getLong(0);
                Event event = (Event) ModelCore.getCore().requestModel(Model.ModelType.EVENT, eventId, false);
                if (event != null) {
                    ContentValues values = new ContentValues();
                    // The alert time is the event's start itself, with no lead time added.
                    values.put("AlertTime", event.getStart());
                    DatabaseFactory.getUserDatabase().update("EventAlerts", values, "EventId = ?", String.valueOf(eventId));
                }
            }
        } catch (JSONException e) {
            // A JSON error ends the loop. Rows updated before it keep their new time, and the rest
            // stay unchanged.
            e.printStackTrace();
        }
    }
}
