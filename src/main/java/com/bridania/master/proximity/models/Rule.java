/*
 * Maps a rules row to typed fields and back, and looks rules up by id, by tone id or all at once.
 * Type and mode are stored as their constant names, so text that names no constant fails when it
 * is read. rssi and timestamp are absent from SERVED and kept only locally. createOrUpdate writes
 * every column back.
 */
package com.bridania.master.proximity.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

/**
 * A trigger condition: a beacon region, a geofence or a heard tone.
 */
public class Rule extends ProximityBaseModel {

    public static final String TABLE = "rules";
    /**
     * The columns that the presence configuration serves; the others are local state.
     */
    public static final String[] SERVED = {"name", "type", "mode", "interval", "uuid", "major", "minor",
            "latitude", "longitude", "radius", "tone_id"};

    public enum Type { beacon, geo, garmevel }

    public enum Mode { entry, exit }

    public String name;
    public Type type;
    public Mode mode;
    public int rssi;
    /** Time of the last fire, in ms. */
    public long timestamp;
    /** Least time between two fires, in ms. */
    public long interval;
    public String uuid;
    public int major;
    public int minor;
    public double latitude;
    public double longitude;
    public double radius;
    public String toneId;

    /**
     * Public no-argument constructor for building a rule outside a query; every field starts at
     * its Java default.
     */
    public Rule() {
    }

    Rule(Cursor c) {
        id = getLong(c, "id");
        name = getString(c, "name");
        type = getEnum(c, "type", Type.class);
        mode = getEnum(c, "mode", Mode.class);
        // rssi, major and minor are read as long and narrowed to int.
        rssi = (int) getLong(c, "rssi");
        timestamp = getLong(c, "timestamp");
        interval = getLong(c, "interval");
        uuid = getString(c, "uuid");
        major = (int) getLong(c, "major");
        minor = (int) getLong(c, "minor");
        latitude = getDouble(c, "latitude");
        longitude = getDouble(c, "longitude");
        radius = getDouble(c, "radius");
        toneId = getString(c, "tone_id");
    }

    public static String getSqlCreateString() {
        return "CREATE TABLE rules (id INTEGER PRIMARY KEY, name TEXT, type TEXT, mode TEXT,"
                + " interval INTEGER DEFAULT 0, uuid TEXT, major INTEGER, minor INTEGER, latitude REAL,"
                + " longitude REAL, radius REAL, tone_id TEXT, rssi INTEGER DEFAULT 0, timestamp INTEGER DEFAULT 0)";
    }

    public static Rule getRuleForId(long id) {
        return first(query(Rule::new, "SELECT * FROM rules WHERE id = ?", String.valueOf(id)));
    }

    public static Rule getRuleForTone(String toneId) {
        // When several rules share the tone id, only the first row returned is used; null when
        // none matches.
        return first(query(Rule::new, "SELECT * FROM rules WHERE tone_id = ?", toneId));
    }

    /**
     * Every row, with no filter and no order.
     */
    public static List<Rule> retrieveAll() {
        return query(Rule::new, "SELECT * FROM rules");
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues v = new ContentValues();
        v.put("name", name);
        // A null type or mode is stored as NULL and read back as null by getEnum.
        v.put("type", type == null ? null : type.name());
        v.put("mode", mode == null ? null : mode.name());
        v.put("rssi", rssi);
        v.put("timestamp", timestamp);
        v.put("interval", interval);
        v.put("uuid", uuid);
        v.put("major", major);
        v.put("minor", minor);
        v.put("latitude", latitude);
        v.put("longitude", longitude);
        v.put("radius", radius);
        v.put("tone_id", toneId);
        return v;
    }
}
