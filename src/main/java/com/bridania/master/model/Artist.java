/*
 * Maps rows of the Artists table to Artist objects. LOADER is a TableLoader given the table name,
 * the model type and a typed column list, and it builds each instance from a cursor row; getId
 * reports the artist id as the model id. No scheduling state is stored on the artist: isScheduled
 * works it out on every call from the Events rows that share the artist id.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

/**
 * A lineup artist from the package's Artists section.
 */
public class Artist extends Model {

    public static final String KEY_TABLE_NAME = "Artists";
    public static final String KEY_ARTIST_ID = "ArtistId";
    public static final String KEY_ARTIST_NAME = "ArtistName";
    public static final String KEY_LIKES = "Likes";
    public static final String KEY_LIST_VIEW_IMAGE = "ListViewImage";

    /**
     * Each column string pairs a key with its SQL type, and loadModel reads each of these keys
     * back by name into the matching field.
     */
    public static final ModelLoader LOADER = new TableLoader(KEY_TABLE_NAME, ModelType.ARTIST,
            KEY_ARTIST_ID + " INTEGER", KEY_ARTIST_NAME + " TEXT", KEY_LIKES + " INTEGER",
            KEY_LIST_VIEW_IMAGE + " TEXT") {
        @Override
        public Model loadModel(Cursor cursor) {
            Artist artist = new Artist();
            artist.artistId = readLong(cursor, KEY_ARTIST_ID);
            artist.name = readString(cursor, KEY_ARTIST_NAME);
            artist.likes = readLong(cursor, KEY_LIKES);
            artist.listViewImageUrl = readString(cursor, KEY_LIST_VIEW_IMAGE);
            return artist;
        }
    };

    private long artistId;
    private String name;
    private long likes;
    private String listViewImageUrl;

    @Override
    public long getId() {
        return artistId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.ARTIST;
    }

    public String getName() {
        return name;
    }

    /**
     * The package's like count, over all users.
     */
    public long getLikes() {
        return likes;
    }

    public String getListViewImageUrl() {
        return listViewImageUrl;
    }

    /**
     * Whether the user scheduled one of the artist's events; read afresh, as models are cached.
     */
    public boolean isScheduled() {
        // The artist id is bound as an argument. The method returns true as soon as any event of
        // this artist has the flag equal to 1, and try-with-resources closes the cursor on every
        // path.
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT 1 FROM " + Event.KEY_TABLE_NAME
                + " WHERE " + Event.KEY_ARTIST_ID + " = ? AND " + Event.KEY_IS_SCHEDULED + " = 1", String.valueOf(artistId))) {
            return c.moveToFirst();
        }
    }
}
