package com.bridania.master.proximity.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

/**
 * What a group sets off: a message, or a live message whose text is fetched when it fires.
 */
public class Reaction extends ProximityBaseModel {

    public static final String TABLE = "reactions";
    /**
     * The columns the presence configuration serves; timestamp is local state.
     */
    public static final String[] SERVED = {"name", "type", "plain_message", "rich_message", "interval",
            "reactions_group_id"};

    public enum Type { message, msglive }

    public String name;
    public Type type;
    /** The text "null" when there is none. */
    public String plainMessage;
    public String richMessage;
    /** Time of the last fire, in ms. */
    public long timestamp;
    /** Least time between two fires, in ms. */
    public long interval;
    /** 0 when the reaction is in no reactions group. */
    public long reactionsGroupId;

    Reaction(Cursor c) {
        id = getLong(c, "id");
        name = getString(c, "name");
        type = getEnum(c, "type", Type.class);
        // String.valueOf turns a NULL column into the text "null", so neither message field is
        // ever null.
        plainMessage = String.valueOf(getString(c, "plain_message"));
        richMessage = String.valueOf(getString(c, "rich_message"));
        timestamp = getLong(c, "timestamp");
        interval = getLong(c, "interval");
        reactionsGroupId = getLong(c, "reactions_group_id");
    }

    public static String getSqlCreateString() {
        return "CREATE TABLE reactions (id INTEGER PRIMARY KEY, name TEXT, type TEXT, plain_message TEXT,"
                + " rich_message TEXT, interval INTEGER DEFAULT 0, reactions_group_id INTEGER DEFAULT 0,"
                + " timestamp INTEGER DEFAULT 0)";
    }

    public static List<Reaction> getReactionsWithGroupId(long groupId) {
        // The IN subquery returns each reaction once, however many join rows name it.
        return query(Reaction::new, "SELECT * FROM reactions WHERE id IN"
                + " (SELECT reaction_id FROM group_reactions WHERE group_id = ?)", String.valueOf(groupId));
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("type", type == null ? null : type.name());
        // The text "null" is written back as text, not as SQL NULL.
        v.put("plain_message", plainMessage);
        v.put("rich_message", richMessage);
        v.put("interval", interval);
        v.put("reactions_group_id", reactionsGroupId);
        v.put("timestamp", timestamp);
        return v;
    }
}
