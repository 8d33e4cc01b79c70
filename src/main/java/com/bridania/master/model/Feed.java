/*
 * Describes one feed row and the loader that moves it between JSON keys, a SQLite table named
 * Feeds, and Feed objects. The nested loader pairs each JSON key with a parser, supplies the
 * CREATE TABLE statement, and builds Feed instances from a cursor row. Because the constructor is
 * private, only loadModel creates Feed objects, and it fills every field. The same eleven strings
 * serve as JSON keys and as column names, so renaming one means changing the parser registration,
 * the schema string and loadModel together.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class Feed extends Model {
    /**
     * Single shared loader, built when the class initializes, so the parser registrations in its
     * constructor run once.
     */
    public static final ModelLoader LOADER = new FeedLoader();

    private long appFeedId;
    private String feedName;
    private boolean rssFeed;
    private long lastUpdated;
    private String feedUrl;
    private boolean active;
    private long appId;
    private String feedImageUrl;
    private long addDate;
    private boolean slugFeed;
    private String xPathQuery;

    @Override
    public long getId() {
        return appFeedId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.FEED;
    }

    public String getName() {
        return feedName;
    }

    /**
     * Private, so instances come only from FeedLoader.loadModel, which sets every field from the
     * cursor.
     */
    private Feed() {

    }

    private static final class FeedLoader extends ModelLoader {
        /**
         * Each key is paired with a parser of the field's type (long, string or boolean),
         * constructed with that same key.
         */
        private FeedLoader() {
            putParserHelper("AppFeedId", new JsonLongParser("AppFeedId"));
            putParserHelper("FeedName", new JsonStringParser("FeedName"));
            putParserHelper("IsRssFeed", new JsonBooleanParser("IsRssFeed"));
            putParserHelper("LastUpdated", new JsonLongParser("LastUpdated"));
            putParserHelper("FeedUrl", new JsonStringParser("FeedUrl"));
            putParserHelper("IsActive", new JsonBooleanParser("IsActive"));
            putParserHelper("AppId", new JsonLongParser("AppId"));
            putParserHelper("FeedImageUrl", new JsonStringParser("FeedImageUrl"));
            putParserHelper("AddDate", new JsonLongParser("AddDate"));
            putParserHelper("IsSlugFeed", new JsonBooleanParser("IsSlugFeed"));
            putParserHelper("XPathQuery", new JsonStringParser("XPathQuery"));
        }

        @Override
        public String getTableName() {
            return "Feeds";
        }

        @Override
        public String getIdColumnName() {
            return "AppFeedId";
        }

        @Override
        public Collection<String> getSupportedSubpackages() {
            return Arrays.asList("Feeds");
        }

        @Override
        public ModelType getModelType() {
            return ModelType.FEED;
        }

        @Override
        public HashMap<String, HashMap<String, String>> getTableHashMap() {
            return null;
        }

        @Override
        public Model loadModel(Cursor c) {
            // Each field is read by passing its column name, so the order here need not follow the
            // CREATE statement, where FeedName comes last.
            Feed model = new Feed();
            model.appFeedId = readLong(c, "AppFeedId");
            model.feedName = readString(c, "FeedName");
            model.rssFeed = readBoolean( c, "IsRssFeed");
            model.lastUpdated = readLong( c, "LastUpdated");
            model.feedUrl = readString( c, "FeedUrl");
            model.active = readBoolean( c, "IsActive");
            model.appId = readLong( c, "AppId");
            model.feedImageUrl = readString( c, "FeedImageUrl");
            model.addDate = readLong( c, "AddDate");
            model.slugFeed = readBoolean(c, "IsSlugFeed");
            model.xPathQuery = readString(c, "XPathQuery");
            return model;
        }

        @Override
        public String getSqlCreateString() {
            // Boolean fields use INTEGER columns. AppFeedId is the primary key, matching
            // getIdColumnName, so two rows cannot share an id.
            return
                    "CREATE TABLE IF NOT EXISTS " + "Feeds" + "(" +
                    "AppFeedId" + " INTEGER PRIMARY KEY," +
                    "IsRssFeed" + " INTEGER," +
                    "LastUpdated" + " INTEGER," +
                    "FeedUrl" + " TEXT," +
                    "IsActive" + " INTEGER," +
                    "AppId" + " INTEGER," +
                    "FeedImageUrl" + " TEXT," +
                    "AddDate" + " INTEGER," +
                    "IsSlugFeed" + " INTEGER," +
                    "XPathQuery" + " TEXT," +
                    "FeedName" + " TEXT)";
        }
    }
}
