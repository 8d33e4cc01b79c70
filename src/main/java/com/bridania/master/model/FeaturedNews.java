/*
 * Lists the ids of featured news rows from the app database, newest AddDate first, wrapping each
 * one in a FeaturedNews that holds only that id.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.database.DatabaseFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A featured news entry: a News row of the active app flagged IsFeatured, newest first.
 */
public class FeaturedNews {

    private final long newsId;

    private FeaturedNews(long newsId) {
        this.newsId = newsId;
    }

    public long getNewsId() {
        return newsId;
    }

    public static List<FeaturedNews> getFeaturedNews(String extra) {
        List<FeaturedNews> featured = new ArrayList<>();
        // When no row is flagged, the result is an empty list rather than null.
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT " + News.KEY_NEWS_ID + " FROM "
                + News.KEY_TABLE_NAME + " WHERE " + News.KEY_IS_FEATURED + " = 1 ORDER BY AddDate DESC")) {
            while (c.moveToNext()) {
                featured.add(new FeaturedNews(c.getLong(0)));
            }
        }
        return featured;
    }
}
