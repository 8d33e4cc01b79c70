/*
 * Maps a time_windows row, which ties a reaction to a span in ms with a display cap and a local
 * display count. getFilteredTimeWindows selects one reaction's windows that contain a given
 * moment.
 */
package com.bridania.master.proximity.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

/**
 * A span of time in which a reaction may be shown, at most maxDisplays times.
 */
public class TimeWindow extends ProximityBaseModel {

    public static final String TABLE = "time_windows";
    public static final String[] SERVED = {"reaction_id", "start", "end", "max_displays"};

    public long reactionId;
    /** Start and end of the window, in ms. */
    public long start;
    public long end;
    /**
     * Times shown so far in this window; kept locally, not among SERVED.
     */
    public int displayCount;
    public int maxDisplays;

    TimeWindow(Cursor c) {
        id = getLong(c, "id");
        reactionId = getLong(c, "reaction_id");
        start = getLong(c, "start");
        end = getLong(c, "end");
        displayCount = (int) getLong(c, "display_count");
        maxDisplays = (int) getLong(c, "max_displays");
    }

    public static String getSqlCreateString() {
        return "CREATE TABLE time_windows (id INTEGER PRIMARY KEY, reaction_id INTEGER, start INTEGER, end INTEGER,"
                + " max_displays INTEGER DEFAULT 0, display_count INTEGER DEFAULT 0)";
    }

    /**
     * The reaction's windows that are open at the time.
     */
    public static List<TimeWindow> getFilteredTimeWindows(long reactionId, long timeMs) {
        // The same text is bound to both placeholders. The INTEGER affinity of start and end makes
        // SQLite compare it as a number. Both ends are inclusive: with start 1000 and end 2000, a
        // time of 2000 still matches.
        String time = String.valueOf(timeMs);
        return query(TimeWindow::new, "SELECT * FROM time_windows WHERE reaction_id = ? AND start <= ? AND end >= ?",
                String.valueOf(reactionId), time, time);
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues v = new ContentValues();
        v.put("reaction_id", reactionId);
        v.put("start", start);
        v.put("end", end);
        v.put("max_displays", maxDisplays);
        v.put("display_count", displayCount);
        return v;
    }
}
