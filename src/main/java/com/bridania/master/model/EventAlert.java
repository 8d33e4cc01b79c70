package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.database.DatabaseFactory;

/**
 * An alert the user set on an event, kept in the user database.
 */
public class EventAlert {

    /**
     * EventId is the primary key, so an event holds at most one alert, and one row is all
     * getEventAlertFromId can find.
     */
    public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS EventAlerts"
            + "(EventId INTEGER PRIMARY KEY, AlertTime INTEGER)";

    private final long eventId;
    private final long alertTime;

    private EventAlert(long eventId, long alertTime) {
        this.eventId = eventId;
        this.alertTime = alertTime;
    }

    /**
     * The alert set on the id, or null.
     */
    public static EventAlert getEventAlertFromId(long id) {
        // This reads the user database, not the app database that holds the lineup models.
        try (Cursor c = DatabaseFactory.getUserDatabase().rawQuery("SELECT AlertTime FROM EventAlerts WHERE EventId = ?",
                String.valueOf(id))) {
            return c.moveToFirst() ? new EventAlert(id, c.getLong(0)) : null;
        }
    }
}
