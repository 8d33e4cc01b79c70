/*
 * Writes a presence configuration JSON into the proximity database in a fixed order. First, five
 * arrays are upserted into their tables by id. Then the rule-group and group-reaction join tables
 * are cleared and rebuilt from the rule_ids of each group and the group_ids of each reaction.
 * store returns the array it wrote, so the groups and reactions arrays feed the join rebuild. A
 * JSONException stops the run at that point, and it is logged.
 */
package com.bridania.master.proximity;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.proximity.models.Group;
import com.bridania.master.proximity.models.GroupReaction;
import com.bridania.master.proximity.models.Reaction;
import com.bridania.master.proximity.models.ReactionsGroups;
import com.bridania.master.proximity.models.Rule;
import com.bridania.master.proximity.models.RuleGroup;
import com.bridania.master.proximity.models.TimeWindow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the presence configuration into the proximity database. Served rows are updated in
 * place, so their local state (fire times, group progress, display counts) stays; rows no longer
 * served are dropped and the rule-group and group-reaction joins are written anew.
 */
public class ProximityParser {

    private static final String TAG = "ProximityParser";

    private ProximityParser() {
    }

    public static void parse(JSONObject response) {
        Database db = DatabaseFactory.getProximityDatabase();
        try {
            store(db, response.optJSONArray("rules"), Rule.TABLE, Rule.SERVED);
            // These arrays are kept because their id lists are needed after all tables are stored.
            JSONArray groups = store(db, response.optJSONArray("groups"), Group.TABLE, Group.SERVED);
            JSONArray reactions = store(db, response.optJSONArray("reactions"), Reaction.TABLE, Reaction.SERVED);
            store(db, response.optJSONArray("time_windows"), TimeWindow.TABLE, TimeWindow.SERVED);
            store(db, response.optJSONArray("reactions_groups"), ReactionsGroups.TABLE, ReactionsGroups.SERVED);

            // The whole join table is emptied, then refilled. position keeps each group's rule
            // order: group 3 with rule_ids [10, 11] gives rows (10, 3, 0) and (11, 3, 1).
            db.delete(RuleGroup.TABLE, null);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                JSONArray ruleIds = group.optJSONArray("rule_ids");
                // A group without rule_ids adds no rows.
                for (int p = 0; ruleIds != null && p < ruleIds.length(); p++) {
                    ContentValues v = new ContentValues();
                    v.put("rule_id", ruleIds.getLong(p));
                    v.put("group_id", group.getLong("id"));
                    v.put("position", p);
                    db.insert(RuleGroup.TABLE, v);
                }
            }
            // Rebuilt the same way, one row per group id of each reaction, with no position
            // column.
            db.delete(GroupReaction.TABLE, null);
            for (int i = 0; i < reactions.length(); i++) {
                JSONObject reaction = reactions.getJSONObject(i);
                JSONArray groupIds = reaction.optJSONArray("group_ids");
                for (int p = 0; groupIds != null && p < groupIds.length(); p++) {
                    ContentValues v = new ContentValues();
                    v.put("group_id", groupIds.getLong(p));
                    v.put("reaction_id", reaction.getLong("id"));
                    db.insert(GroupReaction.TABLE, v);
                }
            }
        } catch (JSONException e) {
            // Steps finished before the failing row are not undone here.
            Log.e(TAG, "Malformed presence configuration", e);
        }
    }

    /**
     * Upserts the served columns of each row and drops the table's other rows.
     */
    private static JSONArray store(Database db, JSONArray rows, String table, String[] columns) throws JSONException {
        // A missing array counts as empty, so every row of that table is deleted below.
        if (rows == null) {
            rows = new JSONArray();
        }
        Set<String> served = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            // getLong throws JSONException when a row has no id, which aborts the whole parse.
            values.put("id", row.getLong("id"));
            for (String column : columns) {
                Object value = row.opt(column);
                // A missing key and an explicit JSON null both become SQL NULL.
                if (value == null || value == JSONObject.NULL) {
                    values.putNull(column);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    values.put(column, value.toString());
                }
            }
            ModelCore.getCore().persistData(db, table, "id", values);
            // The Long id becomes its decimal text, so it matches the ids read back as text from
            // the cursor below.
            served.add(values.getAsString("id"));
        }
        List<String> stale = new ArrayList<>();
        // Stale ids are collected first and deleted only after the cursor is closed.
        try (Cursor cursor = db.rawQuery("SELECT id FROM " + table)) {
            while (cursor.moveToNext()) {
                if (!served.contains(cursor.getString(0))) {
                    stale.add(cursor.getString(0));
                }
            }
        }
        for (String id : stale) {
            db.delete(table, "id = ?", id);
        }
        // Returns the substituted empty array rather than null, so the loops in parse need no null
        // check.
        return rows;
    }
}
