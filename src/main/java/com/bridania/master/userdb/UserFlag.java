/*
 * Keeps one row per item in a subclass-named table: the id as primary key, the flag, the time it
 * was set and a dirty mark. The constructor loads the row's current state, setFlag writes the
 * whole row with replace-on-conflict and marks it dirty, and clearDirty resets only the dirty mark
 * after an upload. The static helpers list the ids whose flag or dirty column equals 1.
 */
package com.bridania.master.userdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A user-database row that flags one item: the flag, when it was set (unix seconds) and whether
 * it is still to be uploaded. An item without a row is unflagged.
 */
public abstract class UserFlag {

    private static final String FLAG = "Flag";
    private static final String TIME = "FlagTime";
    private static final String DIRTY = "IsDirty";

    private final String table;
    private final String idColumn;
    private final long id;
    private boolean flag;
    private long time;

    UserFlag(String table, String idColumn, long id) {
        this.table = table;
        this.idColumn = idColumn;
        this.id = id;
        // The id is bound as a query argument. If no row matches, flag stays false and time stays
        // 0.
        try (Cursor c = DatabaseFactory.getUserDatabase().rawQuery("SELECT " + FLAG + ", " + TIME + " FROM " + table
                + " WHERE " + idColumn + " = ?", String.valueOf(id))) {
            if (c.moveToFirst()) {
                // Any nonzero value counts as set.
                flag = c.getInt(0) != 0;
                time = c.getLong(1);
            }
        }
    }

    static String createTable(String table, String idColumn) {
        // With the id as INTEGER PRIMARY KEY there is at most one row per item, which the replace
        // in setFlag relies on.
        return "CREATE TABLE IF NOT EXISTS " + table + "(" + idColumn + " INTEGER PRIMARY KEY, "
                + FLAG + " INTEGER, " + TIME + " INTEGER, " + DIRTY + " INTEGER)";
    }

    static List<Long> getIds(Database db, String table, String idColumn, String flagColumn) {
        List<Long> ids = new ArrayList<>();
        // Only an exact 1 matches; rows holding NULL or 0 in that column are left out.
        try (Cursor c = db.rawQuery("SELECT " + idColumn + " FROM " + table + " WHERE " + flagColumn + " = 1")) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    static List<Long> getFlagged(Database db, String table, String idColumn) {
        return getIds(db, table, idColumn, FLAG);
    }

    static List<Long> getDirty(Database db, String table, String idColumn) {
        return getIds(db, table, idColumn, DIRTY);
    }

    public long getId() {
        return id;
    }

    boolean getFlag() {
        return flag;
    }

    long getTime() {
        return time;
    }

    /**
     * Sets the flag now and marks the row for upload.
     */
    void setFlag(boolean flag) {
        this.flag = flag;
        // Milliseconds are cut to whole seconds: 1700000000999 becomes 1700000000.
        this.time = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(idColumn, id);
        values.put(FLAG, flag ? 1 : 0);
        values.put(TIME, time);
        values.put(DIRTY, 1);
        // Replace swaps the whole row for the same id, so all four columns are written each time
        // and nothing from the old row survives.
        DatabaseFactory.getUserDatabase().insertWithOnConflict(table, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearDirty() {
        ContentValues values = new ContentValues();
        values.put(DIRTY, 0);
        // Updates only an existing row, leaving the flag and time as they are; with no row nothing
        // changes.
        DatabaseFactory.getUserDatabase().update(table, values, idColumn + " = ?", String.valueOf(id));
    }
}
