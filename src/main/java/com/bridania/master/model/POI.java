/*
 * Keeps per-pin favourite state in the POI table of the active app database. A POI comes either
 * from LOADER, built from a cursor row, or from the public constructor, which looks up its pin
 * directly. getAllDirtyMapPinItemIds finds the pins whose IsDirty is 1, and clearDirty resets that
 * flag for one pin. The two work as a pair: ids come from the first, and each is reset by the
 * second.
 */
package com.bridania.master.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A map pin's favourite state in the active app's database: whether the user favourited it, when
 * (unix seconds) and whether that is still to be uploaded.
 */
public class POI extends Model {

    public static final String KEY_TABLE_NAME = "POI";
    public static final String KEY_MAP_PIN_ID = "MapPinId";
    public static final String KEY_IS_FAVORITED = "IsFavorited";
    public static final String KEY_LIKED_TIME = "LikedTime";
    public static final String KEY_IS_DIRTY = "IsDirty";

    /**
     * IsDirty is declared but never read into the model. Only the SQL in this class queries and
     * updates it.
     */
    public static final ModelLoader LOADER = new TableLoader(KEY_TABLE_NAME, ModelType.POI,
            KEY_MAP_PIN_ID + " INTEGER", KEY_IS_FAVORITED + " BOOLEAN", KEY_LIKED_TIME + " INTEGER",
            KEY_IS_DIRTY + " INTEGER") {
        @Override
        public Model loadModel(Cursor cursor) {
            POI poi = new POI();
            poi.mapPinId = readLong(cursor, KEY_MAP_PIN_ID);
            poi.favorited = readBoolean(cursor, KEY_IS_FAVORITED);
            poi.likedTime = readLong(cursor, KEY_LIKED_TIME);
            return poi;
        }
    };

    private long mapPinId;
    private boolean favorited;
    private long likedTime;

    /**
     * Used by LOADER, which fills the fields from a cursor row.
     */
    private POI() {
    }

    public POI(long mapPinId) {
        this.mapPinId = mapPinId;
        // If no row exists for the pin, favorited stays false and likedTime stays 0.
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT " + KEY_IS_FAVORITED + ", " + KEY_LIKED_TIME + " FROM " + KEY_TABLE_NAME + " WHERE "
                + KEY_MAP_PIN_ID + " = ?", String.valueOf(mapPinId))) {
            if (c.moveToFirst()) {
                // Any non-zero stored value counts as favourited.
                favorited = c.getInt(0) != 0;
                likedTime = c.getLong(1);
            }
        }
    }

    /**
     * Ids of the map pins whose favourite state is still to be uploaded.
     */
    public static List<Long> getAllDirtyMapPinItemIds(Database appDb) {
        List<Long> ids = new ArrayList<>();
        // Only rows whose IsDirty equals exactly 1 are returned. An empty list means nothing is
        // waiting.
        try (Cursor c = appDb.rawQuery("SELECT " + KEY_MAP_PIN_ID + " FROM " + KEY_TABLE_NAME + " WHERE "
                + KEY_IS_DIRTY + " = 1")) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    @Override
    public long getId() {
        return mapPinId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.POI;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public long getLikedTime() {
        return likedTime;
    }

    public void clearDirty() {
        ContentValues values = new ContentValues();
        values.put(KEY_IS_DIRTY, 0);
        // Changes only IsDirty; the favourite flag and liked time are kept. For a pin with no row,
        // the update changes nothing.
        DatabaseFactory.getAppDatabase().update(KEY_TABLE_NAME, values, KEY_MAP_PIN_ID + " = ?", String.valueOf(mapPinId));
    }
}
