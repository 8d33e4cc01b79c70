/*
 * Binds UserFlag to the ScheduledEvents table keyed by EventId. ScheduleShareManager queries this
 * same table and its Flag column by name, so renaming either breaks schedule sharing.
 */
package com.bridania.master.userdb;

import com.bridania.master.database.Database;

import java.util.List;

/**
 * An event in the user's schedule.
 */
public class ScheduledEvent extends UserFlag {

    private static final String TABLE = "ScheduledEvents";
    private static final String ID = "EventId";
    public static final String SQL_CREATE = createTable(TABLE, ID);

    public ScheduledEvent(long eventId) {
        super(TABLE, ID, eventId);
    }

    public boolean isScheduled() {
        return getFlag();
    }

    public long getScheduledTime() {
        return getTime();
    }

    public void setScheduled(boolean scheduled) {
        // Writes straight away, stamps the current time and marks the row for upload.
        setFlag(scheduled);
    }

    /**
     * Events whose schedule state is still to be uploaded.
     */
    public static List<Long> getDirtyEvents(Database db) {
        return getDirty(db, TABLE, ID);
    }
}
