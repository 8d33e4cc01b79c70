/*
 * Maps a reactions_groups row to fields and back, and looks one up by id. Only the cap and the
 * interval are among the served columns. The fire count and the interval start are kept in the
 * local row only.
 */
package com.bridania.master.proximity.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A cap shared by several reactions: at most maxDisplays fires (0 none, -1 no cap), again after
 * interval seconds (-1 never).
 */
public class ReactionsGroups extends ProximityBaseModel {

    public static final String TABLE = "reactions_groups";
    public static final String[] SERVED = {"max_displays", "interval"};

    /**
     * Fires counted so far in the current interval; kept locally, not among SERVED.
     */
    public int firedCount;
    /** In ms. */
    public long intervalStart;
    public int maxDisplays;
    /** In seconds. */
    public long interval;

    ReactionsGroups(Cursor c) {
        id = getLong(c, "id");
        // Counts are read as long and narrowed to int, so values beyond the int range wrap.
        firedCount = (int) getLong(c, "fired_count");
        intervalStart = getLong(c, "interval_start");
        maxDisplays = (int) getLong(c, "max_displays");
        interval = getLong(c, "interval");
    }

    public static String getSqlCreateString() {
        return "CREATE TABLE reactions_groups (id INTEGER PRIMARY KEY, max_displays INTEGER DEFAULT 0,"
                + " interval INTEGER DEFAULT 0, fired_count INTEGER DEFAULT 0, interval_start INTEGER DEFAULT 0)";
    }

    public static ReactionsGroups getReactionsGroupsForId(long id) {
        // Null when no row has the id.
        return first(query(ReactionsGroups::new, "SELECT * FROM reactions_groups WHERE id = ?", String.valueOf(id)));
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues v = new ContentValues();
        v.put("max_displays", maxDisplays);
        v.put("interval", interval);
        v.put("fired_count", firedCount);
        v.put("interval_start", intervalStart);
        return v;
    }
}
