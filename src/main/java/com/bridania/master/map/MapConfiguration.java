/*
 * Models one map configuration of an app and stores it in that app's own database table, keyed by
 * the pair of app id and id. Instances come from the setters, from a cursor through the nested
 * loader's loadModel, or from a Parcel through CREATOR. toContentValues, writeToParcel and
 * loadModel each cover every field, and the parcel write order must match CREATOR's read order.
 * clearActiveMapData removes the active app's rows and its cached files, and clears the global
 * new-maps flag.
 */
package com.bridania.master.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;
import com.bridania.master.preferences.PreferencesFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * One map of one app, as MapConfigurationDeserializer reads it from mapupdate.json. Stored in the
 * database of its app, keyed by app id and id (the position in that app's maps array).
 */
public class MapConfiguration extends Model implements Parcelable {
    /**
     * Table name shared by the delete, the queries, the create statement and getTableName.
     */
    public static final String KEY_TABLE_NAME = "MapConfiguration";

    /**
     * Column names. The same constants key toContentValues, loadModel and the create statement, so
     * renaming one changes the stored schema.
     */
    public static final String KEY_Id = "Id";
    public static final String KEY_AppId = "AppId";
    public static final String KEY_TypeKey = "TypeKey";
    public static final String KEY_SortOrder = "SortOrder";
    public static final String KEY_LocalKey = "LocalKey";
    public static final String KEY_UpdateKey = "UpdateKey";
    public static final String KEY_ImageResourceFolder = "ImageResourceFolder";
    public static final String KEY_DisplayName = "DisplayName";
    public static final String KEY_VersionNumber = "VersionNumber";
    public static final String KEY_InitialZoom = "InitialZoom";
    public static final String KEY_MaxZoom = "MaxZoom";
    public static final String KEY_MinZoom = "MinZoom";
    public static final String KEY_NELat = "NELat";
    public static final String KEY_NELon = "NELon";
    public static final String KEY_SWLat = "SWLat";
    public static final String KEY_SWLon = "SWLon";
    public static final String KEY_KmlUrls = "KmlUrls";
    public static final String KEY_IsPinGroupingEnabled = "IsPinGroupingEnabled";

    /**
     * Kinds that getConfigurationType maps type keys to; ProFest is the fallback for any key it
     * does not list.
     */
    public enum ConfigurationType { SimpleFest, ProCategory, ProFest, ProLocation, ProPath, ProPark, ProEmployee }

    /**
     * Held and stored as a long, but set through setId(int) and looked up with an int in
     * loadMapConfigurationById.
     */
    private long mId;
    private int mAppId;
    /**
     * Raw type key; getConfigurationType turns it into a ConfigurationType.
     */
    private int mTypeKey;
    /**
     * Orders the rows that loadAll returns.
     */
    private int mSortOrder;
    private String mLocalKey;
    private String mUpdateKey;
    private String mImageResourceFolder;
    private String mDisplayName;
    private int mVersionNumber;
    private long mInitialZoom;
    private long mMaxZoom;
    private long mMinZoom;
    private double mNELat;
    private double mNELon;
    private double mSWLat;
    private double mSWLon;
    /**
     * All of the map's KML URLs are kept in this one string.
     */
    private String mKmlUrls;
    private boolean mIsPinGroupingEnabled;

    /**
     * Shared loader; MapUpdater stores configurations through LOADER.save and reads them through
     * loadAll.
     */
    public static final MapConfigurationLoader LOADER = new MapConfigurationLoader();

    public MapConfiguration() {
    }

    /**
     * Deletes the active app's configurations and its cached map files; the bundled maps are
     * loaded again on the next start. Runs on any thread.
     */
    public static void clearActiveMapData(Context context) {
        // Reads the active app id once, so the row delete and the cache folder both refer to the
        // same app.
        final int appId = PreferencesFactory.getGlobalPreferences().getActiveAppId();
        // Removes only the rows whose AppId matches, and only from that app's own database.
        DatabaseFactory.getAppDatabase(appId).delete(KEY_TABLE_NAME, KEY_AppId + " = ?", String.valueOf(appId));
        // Deletes the cache folder maps/<appId> (for app 7, maps/7) and everything under it.
        deleteRecursively(new File(context.getCacheDir(), "maps" + File.separator + appId));
        // Resets the flag that unzipAllMapTiles sets to true, so isUsingNewMaps reports false
        // afterwards.
        PreferencesFactory.getGlobalPreferences().setUsingNewMaps(false);
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path. Recursion stops there, and
        // only the delete below runs.
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children are deleted first, because File.delete fails on a non-empty directory. A failed
        // delete is ignored.
        file.delete();
    }

    /**
     * Type keys as MapConfigurationDeserializer sets them; a kml map (6) is shown as a fest map.
     */
    public ConfigurationType getConfigurationType() {
        // Type key 3, for example, gives ProLocation. Keys 1 and 6, and any other unlisted value,
        // fall through to ProFest.
        switch (mTypeKey) {
            case 0:
                return ConfigurationType.SimpleFest;
            case 2:
                return ConfigurationType.ProPark;
            case 3:
                return ConfigurationType.ProLocation;
            case 4:
                return ConfigurationType.ProPath;
            case 5:
                return ConfigurationType.ProEmployee;
            case 1001:
                return ConfigurationType.ProCategory;
            default:
                return ConfigurationType.ProFest;
        }
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.MAP_CONFIGURATION;
    }

    public int getAppId() {
        return mAppId;
    }

    public String getLocalKey() {
        return mLocalKey;
    }

    public String getUpdateKey() {
        return mUpdateKey;
    }

    public String getImageResourceFolder() {
        return mImageResourceFolder;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * The MapVersionNumber of the stored map; an update raises it.
     */
    public int getVersionNumber() {
        return mVersionNumber;
    }

    /**
     * Takes an int although the field and the column hold a long.
     */
    public void setId(int id) {
        mId = id;
    }

    public void setAppId(int appId) {
        mAppId = appId;
    }

    public void setTypeKey(int typeKey) {
        mTypeKey = typeKey;
    }

    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    public void setLocalKey(String localKey) {
        mLocalKey = localKey;
    }

    public void setUpdateKey(String updateKey) {
        mUpdateKey = updateKey;
    }

    public void setImageResourceFolder(String imageResourceFolder) {
        mImageResourceFolder = imageResourceFolder;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * The only way to set the version. MapUpdater calls it with the served MapVersionNumber after
     * a successful update.
     */
    public void setInitialVersionNumber(int versionNumber) {
        mVersionNumber = versionNumber;
    }

    public void setInitialZoom(long initialZoom) {
        mInitialZoom = initialZoom;
    }

    public void setMaxZoom(long maxZoom) {
        mMaxZoom = maxZoom;
    }

    public void setMinZoom(long minZoom) {
        mMinZoom = minZoom;
    }

    public void setNELat(double neLat) {
        mNELat = neLat;
    }

    public void setNELon(double neLon) {
        mNELon = neLon;
    }

    public void setSWLat(double swLat) {
        mSWLat = swLat;
    }

    public void setSWLon(double swLon) {
        mSWLon = swLon;
    }

    public void setKmlUrls(String kmlUrls) {
        mKmlUrls = kmlUrls;
    }

    public void setIsPinGroupingEnabled(boolean isPinGroupingEnabled) {
        mIsPinGroupingEnabled = isPinGroupingEnabled;
    }

    /**
     * Builds the row for save. It includes both Id and AppId, so a replace overwrites the row with
     * that same pair.
     */
    private ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put(KEY_Id, mId);
        values.put(KEY_AppId, mAppId);
        values.put(KEY_TypeKey, mTypeKey);
        values.put(KEY_SortOrder, mSortOrder);
        values.put(KEY_LocalKey, mLocalKey);
        values.put(KEY_UpdateKey, mUpdateKey);
        values.put(KEY_ImageResourceFolder, mImageResourceFolder);
        values.put(KEY_DisplayName, mDisplayName);
        values.put(KEY_VersionNumber, mVersionNumber);
        values.put(KEY_InitialZoom, mInitialZoom);
        values.put(KEY_MaxZoom, mMaxZoom);
        values.put(KEY_MinZoom, mMinZoom);
        values.put(KEY_NELat, mNELat);
        values.put(KEY_NELon, mNELon);
        values.put(KEY_SWLat, mSWLat);
        values.put(KEY_SWLon, mSWLon);
        values.put(KEY_KmlUrls, mKmlUrls);
        // The boolean is bound as 1 or 0 in the INTEGER column.
        values.put(KEY_IsPinGroupingEnabled, mIsPinGroupingEnabled);
        return values;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is a contract with createFromParcel, which reads the same fields in the
        // same order. A new field must be added at the same position in both.
        dest.writeLong(mId);
        dest.writeInt(mAppId);
        dest.writeInt(mTypeKey);
        dest.writeInt(mSortOrder);
        dest.writeString(mLocalKey);
        dest.writeString(mUpdateKey);
        dest.writeString(mImageResourceFolder);
        dest.writeString(mDisplayName);
        dest.writeInt(mVersionNumber);
        dest.writeLong(mInitialZoom);
        dest.writeLong(mMaxZoom);
        dest.writeLong(mMinZoom);
        dest.writeDouble(mNELat);
        dest.writeDouble(mNELon);
        dest.writeDouble(mSWLat);
        dest.writeDouble(mSWLon);
        dest.writeString(mKmlUrls);
        // Parcel has no boolean write here, so it goes as an int 1 or 0. CREATOR reads any
        // non-zero value as true.
        dest.writeInt(mIsPinGroupingEnabled ? 1 : 0);
    }

    public static final Creator<MapConfiguration> CREATOR = new Creator<MapConfiguration>() {
        @Override
        public MapConfiguration createFromParcel(Parcel in) {
            // Assigns the fields directly, in exactly the order writeToParcel wrote them.
            MapConfiguration config = new MapConfiguration();
            config.mId = in.readLong();
            config.mAppId = in.readInt();
            config.mTypeKey = in.readInt();
            config.mSortOrder = in.readInt();
            config.mLocalKey = in.readString();
            config.mUpdateKey = in.readString();
            config.mImageResourceFolder = in.readString();
            config.mDisplayName = in.readString();
            config.mVersionNumber = in.readInt();
            config.mInitialZoom = in.readLong();
            config.mMaxZoom = in.readLong();
            config.mMinZoom = in.readLong();
            config.mNELat = in.readDouble();
            config.mNELon = in.readDouble();
            config.mSWLat = in.readDouble();
            config.mSWLon = in.readDouble();
            config.mKmlUrls = in.readString();
            config.mIsPinGroupingEnabled = in.readInt() != 0;
            return config;
        }

        @Override
        public MapConfiguration[] newArray(int size) {
            return new MapConfiguration[size];
        }
    };

    /**
     * Reads and writes the MapConfiguration rows; no package section fills them.
     */
    public static class MapConfigurationLoader extends ModelLoader {

        /**
         * The active app's configurations by sort order.
         */
        public List<MapConfiguration> loadAllActive() {
            // Resolves the active app id at call time, so switching the active app changes which
            // rows come back.
            return loadAll(PreferencesFactory.getGlobalPreferences().getActiveAppId());
        }

        public List<MapConfiguration> loadAll(int appId) {
            final List<MapConfiguration> configs = new ArrayList<>();
            // try-with-resources closes the cursor even if loadModel throws. The app id is bound
            // as a string argument.
            try (Cursor cursor = DatabaseFactory.getAppDatabase(appId).rawQuery("SELECT * FROM " + KEY_TABLE_NAME
                    + " WHERE " + KEY_AppId + " = ? ORDER BY " + KEY_SortOrder, String.valueOf(appId))) {
                // An app with no rows gives an empty list, not null.
                while (cursor.moveToNext()) {
                    configs.add(loadModel(cursor));
                }
            }
            return configs;
        }

        /**
         * Null when the app has no configuration with this id.
         */
        public MapConfiguration loadMapConfigurationById(int appId, int id) {
            // Filters on both primary-key columns, so at most one row can match.
            try (Cursor cursor = DatabaseFactory.getAppDatabase(appId).rawQuery("SELECT * FROM " + KEY_TABLE_NAME
                    + " WHERE " + KEY_AppId + " = ? AND " + KEY_Id + " = ?", String.valueOf(appId), String.valueOf(id))) {
                // moveToFirst is false when there are no rows, which gives the null.
                return cursor.moveToFirst() ? loadModel(cursor) : null;
            }
        }

        /**
         * Inserts the configuration into its app's database, or replaces the stored one.
         */
        public void save(MapConfiguration config) {
            // CONFLICT_REPLACE deletes any row with the same AppId and Id and then inserts the new
            // one, so saving again overwrites instead of failing. Saving app 7, id 2 twice leaves
            // one row holding the later values.
            DatabaseFactory.getAppDatabase(config.getAppId()).insertWithOnConflict(KEY_TABLE_NAME,
                    config.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public String getTableName() {
            return KEY_TABLE_NAME;
        }

        @Override
        public String getIdColumnName() {
            return KEY_Id;
        }

        @Override
        public Collection<String> getSupportedSubpackages() {
            // Empty, so no subpackage is mapped onto this table.
            return Collections.emptyList();
        }

        @Override
        public ModelType getModelType() {
            return ModelType.MAP_CONFIGURATION;
        }

        @Override
        public HashMap<String, HashMap<String, String>> getTableHashMap() {
            // No column mapping is provided; the value is null rather than an empty map.
            return null;
        }

        @Override
        public String getSqlCreateString() {
            // IF NOT EXISTS makes running the statement again harmless. The composite key (AppId,
            // Id) is what CONFLICT_REPLACE in save matches on, so an id only needs to be unique
            // within its app.
            return "CREATE TABLE IF NOT EXISTS " + KEY_TABLE_NAME + "("
                    + KEY_Id + " INTEGER," + KEY_AppId + " INTEGER," + KEY_TypeKey + " INTEGER,"
                    + KEY_SortOrder + " INTEGER," + KEY_LocalKey + " TEXT," + KEY_UpdateKey + " TEXT,"
                    + KEY_ImageResourceFolder + " TEXT," + KEY_DisplayName + " TEXT," + KEY_VersionNumber + " INTEGER,"
                    + KEY_InitialZoom + " INTEGER," + KEY_MaxZoom + " INTEGER," + KEY_MinZoom + " INTEGER,"
                    + KEY_NELat + " REAL," + KEY_NELon + " REAL," + KEY_SWLat + " REAL," + KEY_SWLon + " REAL,"
                    + KEY_KmlUrls + " TEXT," + KEY_IsPinGroupingEnabled + " INTEGER,"
                    + "PRIMARY KEY (" + KEY_AppId + ", " + KEY_Id + "))";
        }

        @Override
        public MapConfiguration loadModel(Cursor cursor) {
            final MapConfiguration config = new MapConfiguration();
            // Columns are read by name, so their order in the table does not matter. Integer
            // columns come back as long and are narrowed for the int fields.
            config.mId = readLong(cursor, KEY_Id);
            config.mAppId = (int) readLong(cursor, KEY_AppId);
            config.mTypeKey = (int) readLong(cursor, KEY_TypeKey);
            config.mSortOrder = (int) readLong(cursor, KEY_SortOrder);
            config.mLocalKey = readString(cursor, KEY_LocalKey);
            config.mUpdateKey = readString(cursor, KEY_UpdateKey);
            config.mImageResourceFolder = readString(cursor, KEY_ImageResourceFolder);
            config.mDisplayName = readString(cursor, KEY_DisplayName);
            config.mVersionNumber = (int) readLong(cursor, KEY_VersionNumber);
            config.mInitialZoom = readLong(cursor, KEY_InitialZoom);
            config.mMaxZoom = readLong(cursor, KEY_MaxZoom);
            config.mMinZoom = readLong(cursor, KEY_MinZoom);
            config.mNELat = readDouble(cursor, KEY_NELat);
            config.mNELon = readDouble(cursor, KEY_NELon);
            config.mSWLat = readDouble(cursor, KEY_SWLat);
            config.mSWLon = readDouble(cursor, KEY_SWLon);
            config.mKmlUrls = readString(cursor, KEY_KmlUrls);
            // Reads back the pin grouping flag that toContentValues stored.
            config.mIsPinGroupingEnabled = readBoolean(cursor, KEY_IsPinGroupingEnabled);
            return config;
        }
    }
}
