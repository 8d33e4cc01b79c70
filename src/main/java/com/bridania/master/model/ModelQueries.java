package com.bridania.master.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.preferences.PreferencesFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Id and count queries over the active app's database.
 */
public class ModelQueries {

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

    /**
     * Every event, by start time, then title.
     */
    public static List<Long> getAllEvents(Database db) {
        return getIds(db, "SELECT EventId FROM Events ORDER BY StartTime, EventTitle");
    }

    public static List<Long> getAllFeeds() {
        return getIds(DatabaseFactory.getAppDatabase(), "SELECT AppFeedId FROM Feeds");
    }

    public static int getUnreadNotificationsCount() {
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT COUNT(*) FROM " + News.KEY_TABLE_NAME
                + NOTIFICATIONS_WHERE + " AND IFNULL(" + News.KEY_HAS_READ + ", 0) = 0", newsFeedId())) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public static void setAllNotificationsToRead() {
        ContentValues values = new ContentValues();
        values.put(News.KEY_HAS_READ, true);
        DatabaseFactory.getAppDatabase().update(News.KEY_TABLE_NAME, values, "FeedId IS NOT ?", newsFeedId());
    }

    private static String newsFeedId() {
        return String.valueOf(PreferencesFactory.getActiveAppPreferences().getNewsFeedTypeId());
    }

    private static List<Long> getIds(Database database, String sql, String... args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = database.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }
}
