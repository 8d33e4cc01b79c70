/*
 * Static SQL helpers that return id lists, counts and single strings. They use either the active
 * app database from DatabaseFactory or a database the caller passes in. Every list query goes
 * through getIds, which binds the arguments, reads column 0 of each row as a long and closes the
 * cursor. News queries split rows by FeedId against the news feed type id from the active app
 * preferences. Event queries share fixed SELECT, range and ORDER BY pieces, and the type filters
 * expand a comma list into placeholders with in and bind the values with withIds.
 */
package com.bridania.master.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.preferences.PreferencesFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Id and count queries over the active app's database.
 */
public class ModelQueries {

    /**
     * IS NOT, unlike !=, also matches a NULL FeedId, so rows without a feed count as
     * notifications.
     */
    private static final String NOTIFICATIONS_WHERE = " WHERE FeedId IS NOT ?";

    private ModelQueries() {
    }

    public static List<Long> getAllNews() {
        return getIds(DatabaseFactory.getAppDatabase(), "SELECT " + News.KEY_NEWS_ID + " FROM " + News.KEY_TABLE_NAME);
    }

    /**
     * News rows that are not official news, i.e. whose feed is not the app's news feed.
     */
    public static List<Long> getAllNotifications() {
        return getIds(DatabaseFactory.getAppDatabase(), "SELECT " + News.KEY_NEWS_ID + " FROM " + News.KEY_TABLE_NAME
                + NOTIFICATIONS_WHERE, newsFeedId());
    }

    public static List<Long> getAllFeeds() {
        return getIds(DatabaseFactory.getAppDatabase(), "SELECT AppFeedId FROM Feeds");
    }

    public static int getUnreadNotificationsCount() {
        // IFNULL makes a NULL HasRead count as unread.
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT COUNT(*) FROM " + News.KEY_TABLE_NAME
                + NOTIFICATIONS_WHERE + " AND IFNULL(" + News.KEY_HAS_READ + ", 0) = 0", newsFeedId())) {
            // COUNT always yields one row, and the 0 fallback covers a cursor with none.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public static void setAllNotificationsToRead() {
        ContentValues values = new ContentValues();
        values.put(News.KEY_HAS_READ, true);
        // Uses the same feed condition as the notification queries, so only notification rows are
        // marked. Official news rows keep their read state.
        DatabaseFactory.getAppDatabase().update(News.KEY_TABLE_NAME, values, "FeedId IS NOT ?", newsFeedId());
    }

    private static final String EVENT_IDS = "SELECT " + Event.KEY_EVENT_ID + " FROM " + Event.KEY_TABLE_NAME;
    private static final String EVENT_ORDER = " ORDER BY " + Event.KEY_START_TIME + ", " + Event.KEY_EVENT_TITLE;
    /**
     * The range is half-open. An event starting exactly at the end value falls in the next range,
     * so adjacent ranges never list it twice.
     */
    private static final String IN_TIME_RANGE = " WHERE " + Event.KEY_START_TIME + " >= ? AND " + Event.KEY_START_TIME + " < ?";

    public static List<Long> getLineupArtists(Database db) {
        return getIds(db, "SELECT " + Artist.KEY_ARTIST_ID + " FROM " + Artist.KEY_TABLE_NAME);
    }

    public static List<Long> getEventTypes(Database db) {
        return getIds(db, "SELECT " + EventType.KEY_EVENT_TYPE_ID + " FROM " + EventType.KEY_TABLE_NAME);
    }

    public static List<Long> getArtistEvents(Database db, long artistId) {
        return getIds(db, EVENT_IDS + " WHERE " + Event.KEY_ARTIST_ID + " = ?" + EVENT_ORDER, String.valueOf(artistId));
    }

    public static List<Long> getArtistsFromEventType(Database db, long eventTypeId) {
        // DISTINCT lists an artist once even when it has several events of this type. No ORDER BY
        // is given, so the order is not fixed.
        return getIds(db, "SELECT DISTINCT " + Event.KEY_ARTIST_ID + " FROM " + Event.KEY_TABLE_NAME
                + " WHERE " + Event.KEY_EVENT_TYPE_ID + " = ?", String.valueOf(eventTypeId));
    }

    /**
     * Every event. Event lists come ordered by start time, then title; type id lists are given as
     * "1,2,3".
     */
    public static List<Long> getAllEvents(Database db) {
        return getIds(db, EVENT_IDS + EVENT_ORDER);
    }

    /**
     * Events that start in [start, end).
     */
    public static List<Long> getEventsByTime(Database db, long start, long end) {
        return getIds(db, EVENT_IDS + IN_TIME_RANGE + EVENT_ORDER, String.valueOf(start), String.valueOf(end));
    }

    public static List<Long> getEventsByTimeWithEventFilterIds(Database db, long start, long end, String ids) {
        // Placeholder order must match argument order. Start and end come first in the SQL, so
        // withIds puts them before the ids. For range 100 to 200 and ids "4,5", the arguments are
        // 100, 200, 4, 5.
        return getIds(db, EVENT_IDS + IN_TIME_RANGE + " AND " + Event.KEY_EVENT_TYPE_ID + in(ids) + EVENT_ORDER,
                withIds(ids, String.valueOf(start), String.valueOf(end)));
    }

    public static List<Long> getEventsByTimeNotWithEventFilterIds(Database db, long start, long end, String ids) {
        // NOT IN keeps rows whose type id differs from every listed id. In SQL, a NULL EventTypeId
        // makes NOT IN unknown, so such events are left out as well.
        return getIds(db, EVENT_IDS + IN_TIME_RANGE + " AND " + Event.KEY_EVENT_TYPE_ID + " NOT" + in(ids) + EVENT_ORDER,
                withIds(ids, String.valueOf(start), String.valueOf(end)));
    }

    public static List<Long> getAllEventsWithEventTypes(Database db, String ids) {
        return getIds(db, EVENT_IDS + " WHERE " + Event.KEY_EVENT_TYPE_ID + in(ids) + EVENT_ORDER, withIds(ids));
    }

    public static List<Long> getAllEventsNotWithEventTypes(Database db, String ids) {
        return getIds(db, EVENT_IDS + " WHERE " + Event.KEY_EVENT_TYPE_ID + " NOT" + in(ids) + EVENT_ORDER, withIds(ids));
    }

    /**
     * The latest end time of all events.
     *
     * @throws IllegalStateException when there are no events
     */
    public static long getFestEnd(Database db) {
        // MAX over an empty table still returns one row holding NULL, so the isNull test is what
        // detects that there are no events.
        try (Cursor c = db.rawQuery("SELECT MAX(" + Event.KEY_END_TIME + ") FROM " + Event.KEY_TABLE_NAME)) {
            if (!c.moveToFirst() || c.isNull(0)) {
                throw new IllegalStateException("no events");
            }
            return c.getLong(0);
        }
    }

    public static String getStageNameById(Database db, long stageId) {
        return getString(db, "SELECT " + Stage.KEY_STAGE_NAME + " FROM " + Stage.KEY_TABLE_NAME
                + " WHERE " + Stage.KEY_STAGE_ID + " = ?", stageId);
    }

    public static String getEventTypeColor(Database db, long eventTypeId) {
        return getString(db, "SELECT " + EventType.KEY_EVENT_TYPE_COLOR + " FROM " + EventType.KEY_TABLE_NAME
                + " WHERE " + EventType.KEY_EVENT_TYPE_ID + " = ?", eventTypeId);
    }

    public static String getEventTypeName(Database db, long eventTypeId) {
        return getString(db, "SELECT " + EventType.KEY_EVENT_TYPE_NAME + " FROM " + EventType.KEY_TABLE_NAME
                + " WHERE " + EventType.KEY_EVENT_TYPE_ID + " = ?", eventTypeId);
    }

    /**
     * " IN (?,?,?)" for the ids of a "1,2,3" list, whose values withIds binds.
     */
    static String in(String ids) {
        // Only the number of parts matters here: "1,2,3" splits into 3 and gives " IN (?,?,?)".
        // String.split drops trailing empty parts, so "1,2," gives 2 placeholders, and withIds
        // splits the same way to bind 2 values.
        return " IN (" + TextUtils.join(",", Collections.nCopies(ids.split(",").length, "?")) + ")";
    }

    /**
     * The arguments followed by the ids of a "1,2,3" list.
     */
    static String[] withIds(String ids, String... args) {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        for (String id : ids.split(",")) {
            // Trimming lets "1, 2" bind as "1" and "2" without changing the count of values.
            all.add(id.trim());
        }
        return all.toArray(new String[0]);
    }

    private static String getString(Database db, String sql, long id) {
        try (Cursor c = db.rawQuery(sql, String.valueOf(id))) {
            // Returns null when no row has the id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String newsFeedId() {
        // Read on every call, so the current active app's preferences decide the feed id.
        return String.valueOf(PreferencesFactory.getActiveAppPreferences().getNewsFeedTypeId());
    }

    private static List<Long> getIds(Database database, String sql, String... args) {
        List<Long> ids = new ArrayList<>();
        // Each row contributes column 0 as a long. An empty result gives an empty list.
        try (Cursor c = database.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }
}
