/*
 * Wraps one SQLite file behind a SQLiteOpenHelper that is built on first use, with the version
 * that getVersion returns. Every query and write goes through getDatabase. While the helper runs
 * the subclass's onCreate or onUpgrade, the database being opened is parked in a field, so the
 * subclass's own execSQL calls reach that database instead of asking the helper again.
 * dropAndCreateDatabase uses the same field to rebuild the schema.
 */
package com.bridania.master.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQLite database file. Subclasses create their tables in onCreate and move older files up in
 * onUpgrade; the file is opened on first use.
 */
public abstract class Database {

    private final Context context;
    private final String name;
    private SQLiteOpenHelper helper;
    /**
     * The database being opened while onCreate or onUpgrade runs.
     */
    private SQLiteDatabase opening;

    protected Database(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    protected abstract void onCreate();

    /**
     * Returns the version reached.
     */
    protected abstract int onUpgrade(int oldVersion, int newVersion);

    public abstract int getVersion();

    private synchronized SQLiteDatabase getDatabase() {
        // Inside the helper's own callbacks, SQLiteOpenHelper refuses another request for the
        // database as a recursive call, so the parked database is returned instead.
        if (opening != null) {
            return opening;
        }
        if (helper == null) {
            // Built once, so getVersion is read only here. getWritableDatabase below opens or
            // creates the file, calling onCreate for a new file or onUpgrade when the stored
            // version is lower.
            helper = new SQLiteOpenHelper(context, name, null, getVersion()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    opening = db;
                    try {
                        Database.this.onCreate();
                    } finally {
                        // Cleared even when the subclass throws, so later calls go back through
                        // the helper.
                        opening = null;
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    opening = db;
                    try {
                        Database.this.onUpgrade(oldVersion, newVersion);
                    } finally {
                        opening = null;
                    }
                }
            };
        }
        return helper.getWritableDatabase();
    }

    protected void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }

    public Cursor rawQuery(String sql, String... args) {
        return getDatabase().rawQuery(sql, args);
    }

    public long insert(String table, ContentValues values) {
        return getDatabase().insert(table, null, values);
    }

    public long insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
        return getDatabase().insertWithOnConflict(table, null, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String... whereArgs) {
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String... whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }

    /**
     * Drops every table, then creates them again.
     */
    public synchronized void dropAndCreateDatabase() {
        final SQLiteDatabase db = getDatabase();
        final List<String> tables = new ArrayList<>();
        // All names are collected and the cursor is closed before any table is dropped. The
        // android_metadata and sqlite_sequence bookkeeping tables are kept.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        for (String table : tables) {
            // Quoted so that a table name with spaces or a keyword still parses.
            db.execSQL("DROP TABLE IF EXISTS \"" + table + "\"");
        }
        // Parked as during a helper callback, so the subclass's execSQL calls use this database.
        opening = db;
        try {
            onCreate();
        } finally {
            opening = null;
        }
    }
}
