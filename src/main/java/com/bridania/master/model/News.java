/*
 * Represents a news item that can be created empty, through two field-by-field constructors, from
 * a JSON string, or by NewsLoader from a database cursor. It also exposes a title and an image
 * through the DiscoverModel methods. Persistence runs both ways: getContentValues writes every
 * column of the News table, and loadModel reads them all back, including HasRead and Url, which
 * the JSON constructor never sets. loadDiscoverFeaturedNews joins the two: it takes entries from
 * FeaturedNews and returns the matching stored rows that have a big image and the featured flag
 * set.
 */
package com.bridania.master.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridania.master.api.FestModel;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.discover.DiscoverModel;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class News extends Model implements FestModel, DiscoverModel {

    /**
     * These names are shared by the parser table, the schema, getContentValues and loadModel. The
     * title, text, date and feed columns use string literals instead, and those literals must
     * match in all four places.
     */
    public static final String KEY_BIG_IMAGE_URL = "BigImageUrl";
    public static final String KEY_DEEP_LINK_URL = "DeepLinkUrl";
    public static final String KEY_HAS_READ = "HasRead";
    public static final String KEY_IS_FEATURED = "IsFeatured";
    public static final String KEY_GARMEVEL_CONTENT_TYPE = "GarmevelContentType";
    public static final String KEY_GARMEVEL_CONTENT_URL = "GarmevelContentUrl";
    public static final String KEY_NEWS_ID = "NewsId";
    public static final String KEY_SMALL_IMAGE_URL = "SmallImageUrl";
    public static final String KEY_TABLE_NAME = "News";
    public static final String KEY_URL = "Url";
    public static final String TAG = "News";

    private long newsId;
    private String title;
    private String text;
    /**
     * Stored under the AddDate key and column, not under a name containing "publish".
     */
    private long publishDate;

    private boolean featured;
    private String smallImageUrl;
    private String bigImageUrl;
    private String deepLinkUrl;
    private long feedId;
    private long createdDate;
    private String garmevelContentType;
    private String garmevelContentUrl;
    /**
     * Persisted in the HasRead column, but NewsLoader registers no parser for HasRead, unlike the
     * other stored columns.
     */
    private boolean read;
    private String url;
    public static final NewsLoader LOADER = new NewsLoader();

    public News() {}

    /**
     * Leaves the images, deep link, garmevel fields and url null, and both flags false.
     */
    public News(long id, String title, String text, long publishDate, long createdDate, long feedId) {
        this.newsId = id;
        this.title = title;
        this.text = text;
        this.publishDate = publishDate;
        this.createdDate = createdDate;
        this.feedId = feedId;
    }

    /**
     * Same as the six-argument constructor, with the two garmevel values added.
     */
    public News(long id, String title, String text, long publishDate, long createdDate, long feedId, String garmevelType, String garmevelUrl) {
        this.newsId = id;
        this.title = title;
        this.text = text;
        this.publishDate = publishDate;
        this.createdDate = createdDate;
        this.feedId = feedId;
        this.garmevelContentType = garmevelType;
        this.garmevelContentUrl = garmevelUrl;
    }

    /**
     * Parses one news object. A missing key or type mismatch throws IllegalArgumentException, so no
     * partly filled object is handed on.
     */
    public News(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            newsId = obj.getLong(KEY_NEWS_ID);
            // Title, text and publish date come from NewsTitle, NewsText and AddDate, the same
            // strings used as column names.
            title = obj.getString("NewsTitle");
            text = obj.getString("NewsText");
            publishDate = obj.getLong("AddDate");
            createdDate = obj.getLong("CreatedDate");
            feedId = obj.getLong("FeedId");

            // IsFeatured is required here, like the keys before it.
            featured = obj.getBoolean(KEY_IS_FEATURED);
            // isNull is true both when the key is absent and when it holds JSON null. These three
            // fields are therefore optional: either case leaves the field null instead of
            // throwing.
            if(obj.isNull(KEY_SMALL_IMAGE_URL)) {
                smallImageUrl = null;
            }
            else {
                smallImageUrl = obj.getString(KEY_SMALL_IMAGE_URL);
            }
            if(obj.isNull(KEY_BIG_IMAGE_URL)) {
                bigImageUrl = null;
            }
            else {
                bigImageUrl = obj.getString(KEY_BIG_IMAGE_URL);
            }
            if(obj.isNull(KEY_DEEP_LINK_URL)) {
                deepLinkUrl = null;
            }
            else {
                deepLinkUrl = obj.getString(KEY_DEEP_LINK_URL);
            }
        }
        catch (Exception e) {
            // Any failure, including malformed JSON, is rethrown with the original exception as
            // its cause. This path never sets the garmevel fields, read or url.
            throw new IllegalArgumentException(e);
        }
    }

    public void setId(long id) {
        this.newsId = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPublishDate(long date) {
        this.publishDate = date;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Sets deepLinkUrl, which getDeepLinkUrl returns and getContentValues writes under
     * DeepLinkUrl.
     */
    public void setDeepLinkUri(String url) {
        this.deepLinkUrl = url;
    }

    public void setIsFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setBigImageUrl(String url) {
        this.bigImageUrl = url;
    }

    public void setRead(boolean read){
        this.read = read;
    }

    public boolean isRead(){
        return this.read;
    }

    public String getTitle() {
        return title;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public String getUrl(){
        return this.url;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setCreatedDate(long date) {
        this.createdDate = date;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public long getFeedId() {
        return feedId;
    }

    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    public String getGarmevelContentType() {
        return garmevelContentType;
    }

    @Deprecated
    public long getDate() {
        return publishDate;
    }

    public String getText() {
        return text;
    }

    public String getGarmevelContentUrl() {
        return garmevelContentUrl;
    }

    @Override
    public long getId() {
        return newsId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.NEWS;
    }

    @Override
    public ContentValues getContentValues(ContentValues values) {

        // Every key here must match a column in getSqlCreateString. featured and read are put as
        // Boolean values, which Android binds as 1 or 0, the form the IsFeatured=1 filter in
        // loadDiscoverFeaturedNews relies on.
        values.put(KEY_NEWS_ID, newsId);
        values.put("NewsTitle", title);
        values.put("NewsText", text);
        values.put("AddDate", publishDate);
        values.put("CreatedDate", createdDate);
        values.put("FeedId", feedId);
        values.put(KEY_GARMEVEL_CONTENT_TYPE, garmevelContentType);
        values.put(KEY_GARMEVEL_CONTENT_URL, garmevelContentUrl);
        values.put(KEY_DEEP_LINK_URL, deepLinkUrl);
        values.put(KEY_IS_FEATURED, featured);
        values.put(KEY_SMALL_IMAGE_URL, smallImageUrl);
        values.put(KEY_BIG_IMAGE_URL, bigImageUrl);
        values.put(KEY_HAS_READ, read);
        values.put(KEY_URL,url);
        return values;
    }

    @Override
    public String getDiscoverTitle() {
        return getTitle();
    }

    @Override
    public String getDiscoverImageUrl() {
        return getBigImageUrl();
    }

    @Override
    public String getModelName() {
        return "news";
    }

    public static class NewsLoader extends ModelLoader {
        /**
         * Registers parsers for every stored column except HasRead, using the column names as
         * keys.
         */
        private NewsLoader() {
            putParserHelper(KEY_NEWS_ID, new JsonLongParser(KEY_NEWS_ID));
            putParserHelper("NewsTitle", new JsonStringParser("NewsTitle"));
            putParserHelper("NewsText", new JsonStringParser("NewsText"));
            putParserHelper("AddDate", new JsonLongParser("AddDate"));
            putParserHelper("CreatedDate", new JsonLongParser("CreatedDate"));
            putParserHelper("FeedId", new JsonLongParser("FeedId"));
            putParserHelper(KEY_GARMEVEL_CONTENT_TYPE, new JsonStringParser(KEY_GARMEVEL_CONTENT_TYPE));
            putParserHelper(KEY_GARMEVEL_CONTENT_URL, new JsonStringParser(KEY_GARMEVEL_CONTENT_URL));
            putParserHelper(KEY_DEEP_LINK_URL, new JsonStringParser(KEY_DEEP_LINK_URL));
            putParserHelper(KEY_IS_FEATURED, new JsonBooleanParser(KEY_IS_FEATURED));
            putParserHelper(KEY_SMALL_IMAGE_URL, new JsonStringParser(KEY_SMALL_IMAGE_URL));
            putParserHelper(KEY_BIG_IMAGE_URL, new JsonStringParser(KEY_BIG_IMAGE_URL));
            putParserHelper(KEY_URL, new JsonStringParser(KEY_URL));
        }

        @Override
        public String getTableName() {
            return KEY_TABLE_NAME;
        }

        @Override
        public ModelType getModelType() {
            return ModelType.NEWS;
        }

        @Override
        public String getSqlCreateString() {
            // IsFeatured and HasRead are declared BOOLEAN, which SQLite gives numeric affinity, so
            // they hold 1 or 0.
            return "CREATE TABLE IF NOT EXISTS " + this.getTableName() + "(" +
                    KEY_NEWS_ID + " INTEGER PRIMARY KEY," +
                    "NewsTitle" + " TEXT," +
                    "NewsText" + " TEXT," +
                    "AddDate" + " INTEGER," +
                    "CreatedDate" + " INTEGER," +
                    "FeedId" + " INTEGER," +
                    KEY_GARMEVEL_CONTENT_TYPE + " TEXT," +
                    KEY_GARMEVEL_CONTENT_URL + " TEXT," +
                    KEY_DEEP_LINK_URL + " TEXT," +
                    KEY_IS_FEATURED + " BOOLEAN," +
                    KEY_SMALL_IMAGE_URL + " TEXT," +
                    KEY_BIG_IMAGE_URL + " TEXT," +
                    KEY_URL + " TEXT," +
                    KEY_HAS_READ + " BOOLEAN)";
        }

        @Override
        public HashMap<String, HashMap<String, String>> getTableHashMap() {
            return null;
        }

        @Override
        public Model loadModel(Cursor c) {

            // Reads every column the schema defines, so an object loaded here carries read and
            // url, unlike one parsed from JSON.
            News model = new News();
            model.newsId = readLong( c, KEY_NEWS_ID);
            model.title = readString( c, "NewsTitle");
            model.text = readString( c, "NewsText");
            model.publishDate = readLong( c, "AddDate");
            model.createdDate = readLong( c, "CreatedDate");
            model.feedId = readLong( c, "FeedId");
            model.garmevelContentType = readString( c, KEY_GARMEVEL_CONTENT_TYPE);
            model.garmevelContentUrl = readString( c, KEY_GARMEVEL_CONTENT_URL);
            model.deepLinkUrl = readString( c, KEY_DEEP_LINK_URL);
            model.featured = readBoolean( c, KEY_IS_FEATURED);
            model.smallImageUrl = readString( c, KEY_SMALL_IMAGE_URL);
            model.bigImageUrl = readString( c, KEY_BIG_IMAGE_URL);
            model.read = readBoolean( c, KEY_HAS_READ);
            model.url = readString(c,KEY_URL);

            return model;
        }

        @Override
        public String getIdColumnName() {
            return KEY_NEWS_ID;
        }

        @Override
        public Collection<String> getSupportedSubpackages() {
            return Arrays.asList(KEY_TABLE_NAME);
        }

        /**
         * Runs one query per featured entry and collects the results in the order of the
         * FeaturedNews list.
         */
        public List<News> loadDiscoverFeaturedNews(String extra) {
            List<News> ret = new ArrayList<News>();

            for (FeaturedNews news:FeaturedNews.getFeaturedNews(extra)){
                // NewsId is the primary key, so each query returns at most one row. "NOT null" is
                // SQLite's postfix form of IS NOT NULL. Example: for featured ids 5 and 9, where
                // news 9 has no big image, the result holds only news 5.
                Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT * FROM " + News.LOADER.getTableName() +
                        " WHERE " + KEY_NEWS_ID + "=" + news.getNewsId() +
                        " AND " + KEY_BIG_IMAGE_URL + " NOT null " +
                        "AND " + KEY_IS_FEATURED + "=1");

                if (c != null) {
                    try {
                        // A query with no matching row makes moveToFirst return false, so that
                        // entry adds nothing to the list.
                        if (c.moveToFirst()) {
                            do {
                                ret.add((News) LOADER.loadModel(c));
                            } while (c.moveToNext());
                        }
                    } finally {
                        // Closing in finally releases the cursor even if loadModel throws, before
                        // the exception leaves the loop.
                        c.close();
                    }
                }
            }
            return ret;
        }


    }

}
