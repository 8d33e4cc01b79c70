package com.bridania.master.proximity.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules whose firing sets off the group's reactions: any of them (or), all of them (and) or all
 * of them in order (sequence), within the interval.
 */
public class Group extends ProximityBaseModel {

    public static final String TABLE = "groups";
    /**
     * As in Rule, the columns the presence configuration serves; the others are local state.
     */
    public static final String[] SERVED = {"mode", "interval"};

    public enum Mode { or, and, sequence }

    public Mode mode;
    /** Time within which an and/sequence group must be completed, in ms. */
    public long interval;
    public long lastReactionTime;
    public long startTime;
    public long finishTime;
    public double latitude;
    public double longitude;
    /** Rules of the current run, in the order they fired. */
    public List<Long> firedRuleIds = new ArrayList<>();
    /** The group's rules in order, from the rule-group join. */
    public List<Long> ruleIds = new ArrayList<>();

    Group(Cursor c) {
        id = getLong(c, "id");
        mode = getEnum(c, "mode", Mode.class);
        interval = getLong(c, "interval");
        lastReactionTime = getLong(c, "last_reaction_time");
        startTime = getLong(c, "start_time");
        finishTime = getLong(c, "finish_time");
        latitude = getDouble(c, "latitude");
        longitude = getDouble(c, "longitude");
        // Stored as comma-joined ids, e.g. "4,7" gives [4, 7]; NULL or empty gives an empty list.
        // A part that is not a number makes Long.valueOf throw.
        String fired = getString(c, "fired_rule_ids");
        if (!TextUtils.isEmpty(fired)) {
            for (String ruleId : fired.split(",")) {
                firedRuleIds.add(Long.valueOf(ruleId));
            }
        }
        // Ordered by position, so index i is the i-th rule of a sequence. Each group read runs
        // this extra query.
        ruleIds = query(r -> r.getLong(0), "SELECT rule_id FROM rule_groups WHERE group_id = ? ORDER BY position",
                String.valueOf(id));
    }

    public static String getSqlCreateString() {
        return "CREATE TABLE groups (id INTEGER PRIMARY KEY, mode TEXT, interval INTEGER DEFAULT 0,"
                + " last_reaction_time INTEGER DEFAULT 0, start_time INTEGER DEFAULT 0, finish_time INTEGER DEFAULT 0,"
                + " latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, fired_rule_ids TEXT DEFAULT '')";
    }

    public static List<Group> getGroupsWithRuleId(long ruleId) {
        return query(Group::new, "SELECT * FROM groups WHERE id IN (SELECT group_id FROM rule_groups WHERE rule_id = ?)",
                String.valueOf(ruleId));
    }

    /**
     * Whether the rule is the one that comes next in the sequence.
     */
    public boolean ruleIsNextRule(long ruleId) {
        // The expected rule sits at the index equal to the count already fired: with ruleIds [4,
        // 7, 9] and firedRuleIds [4], only 7 is next. Once all have fired, no rule is next.
        int next = firedRuleIds.size();
        return next < ruleIds.size() && ruleIds.get(next) == ruleId;
    }

    public void setLocation(Location location) {
        // A null location keeps the previous coordinates.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues v = new ContentValues();
        // A null mode is stored as NULL, which getEnum reads back as null.
        v.put("mode", mode == null ? null : mode.name());
        v.put("interval", interval);
        v.put("last_reaction_time", lastReactionTime);
        v.put("start_time", startTime);
        v.put("finish_time", finishTime);
        v.put("latitude", latitude);
        v.put("longitude", longitude);
        // Joined with commas to match the split in the constructor; an empty list is stored as "".
        v.put("fired_rule_ids", TextUtils.join(",", firedRuleIds));
        return v;
    }
}
