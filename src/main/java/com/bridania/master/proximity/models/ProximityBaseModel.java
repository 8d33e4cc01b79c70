/*
 * Shared base of the proximity rows. Subclasses name their table and supply their columns, and
 * createOrUpdate writes them back by id. The static helpers run a raw query on the proximity
 * database and read typed columns by name for the subclasses' cursor constructors.
 */
package com.bridania.master.proximity.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridania.master.database.DatabaseFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of one of the proximity tables, keyed by its id.
 */
public abstract class ProximityBaseModel {

    public long id;

    protected abstract String getTableName();

    /**
     * Every column of the row but the id.
     */
    protected abstract ContentValues getContentValues();

    /**
     * Inserts the model, or replaces the row with its id.
     */
    public static void createOrUpdate(ProximityBaseModel model) {
        ContentValues values = model.getContentValues();
        // The id is added after the subclass's values, so a row with the same primary key is
        // replaced whole.
        values.put("id", model.id);
        DatabaseFactory.getProximityDatabase().insertWithOnConflict(model.getTableName(), values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    interface RowReader<T> {
        T read(Cursor cursor);
    }

    static <T> List<T> query(RowReader<T> reader, String sql, String... args) {
        List<T> list = new ArrayList<>();
        // Try-with-resources closes the cursor even when a reader throws.
        try (Cursor cursor = DatabaseFactory.getProximityDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                list.add(reader.read(cursor));
            }
        }
        return list;
    }

    static <T> T first(List<T> list) {
        // Gives null for an empty result, so single-row lookups return null when no row matches.
        return list.isEmpty() ? null : list.get(0);
    }

    static long getLong(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the query's result lacks the
        // column.
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    static <E extends Enum<E>> E getEnum(Cursor cursor, String column, Class<E> type) {
        String value = getString(cursor, column);
        // A NULL column gives null; text naming no constant makes valueOf throw
        // IllegalArgumentException.
        return value == null ? null : Enum.valueOf(type, value);
    }
}
