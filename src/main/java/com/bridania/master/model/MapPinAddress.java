/*
 * Holds one address row and the loader that moves it between JSON, a SQLite table and objects. The
 * KEY_ constants are the one source of names: the loader pairs a parser with each, the CREATE
 * statement builds its columns from them, and loadModel reads the cursor by them. This lets a
 * rename in one constant reach all three places together. Unlike Feed, the fields are public and
 * the constructor is implicit, so code outside the class can build or change instances directly.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class MapPinAddress extends Model {

    /**
     * The table name and the object name are separate constants with the same text. getTableName
     * uses the first and getSupportedSubpackages the second, so either can change without touching
     * the other.
     */
    public static final String KEY_TABLE_NAME = "MapPinAddress";
    public static final String KEY_OBJECT_NAME = "MapPinAddress";
    public static final String KEY_AddressId = "AddressId";
    public static final String KEY_MapPinId = "MapPinId";
    public static final String KEY_AddressName = "AddressName";
    public static final String KEY_Address1 = "Address1";
    public static final String KEY_Address2 = "Address2";
    public static final String KEY_Address3 = "Address3";
    public static final String KEY_City = "City";
    public static final String KEY_Zip = "Zip";
    public static final String KEY_StateAbbr = "StateAbbr";
    public static final String KEY_Lat = "Lat";
    public static final String KEY_Long = "Long";
    public static final String KEY_IsRemoved = "IsRemoved";

    public static Long PARENT_ID;

    public long mAddressId;
    public long mMapPinId;
    public String mAddressName;
    public String mAddress1;
    public String mAddress2;
    public String mAddress3;
    public String mCity;
    public String mZip;
    public String mStateAbbr;
    /**
     * Coordinates are doubles, parsed with the double parser and stored in REAL columns, so
     * fractional values keep their precision through storage.
     */
    public double mLat;
    public double mLong;
    public boolean mIsRemoved;

    /**
     * Single shared loader, whose constructor runs its registrations once when MapPinAddress is
     * first initialized.
     */
    public static final ModelLoader LOADER = new MapPinAddressLoader();

    private static final class MapPinAddressLoader extends ModelLoader {
        /**
         * Each parser type matches its field: long for the two ids, double for Lat and Long,
         * boolean for IsRemoved, and string for the rest.
         */
        public MapPinAddressLoader() {

            putParserHelper(KEY_AddressId, new JsonLongParser(KEY_AddressId));
            putParserHelper(KEY_MapPinId, new JsonLongParser(KEY_MapPinId));
            putParserHelper(KEY_AddressName, new JsonStringParser(KEY_AddressName));
            putParserHelper(KEY_Address1, new JsonStringParser(KEY_Address1));
            putParserHelper(KEY_Address2, new JsonStringParser(KEY_Address2));
            putParserHelper(KEY_Address3, new JsonStringParser(KEY_Address3));
            putParserHelper(KEY_City, new JsonStringParser(KEY_City));
            putParserHelper(KEY_Zip, new JsonStringParser(KEY_Zip));
            putParserHelper(KEY_StateAbbr, new JsonStringParser(KEY_StateAbbr));
            putParserHelper(KEY_Lat, new JsonDoubleParser(KEY_Lat));
            putParserHelper(KEY_Long, new JsonDoubleParser(KEY_Long));
            putParserHelper(KEY_IsRemoved, new JsonBooleanParser(KEY_IsRemoved));

        }

        @Override
        public String getTableName() {
            return KEY_TABLE_NAME;
        }

        @Override
        public String getSqlCreateString() {
            // The primary key column name comes from getIdColumnName, so AddressId is the key and
            // the two stay in step. IsRemoved is stored as INTEGER for a boolean.
            return "CREATE TABLE IF NOT EXISTS " + this.getTableName() + "(" +
                    getIdColumnName() + " INTEGER PRIMARY KEY," +
                    KEY_MapPinId + " INTEGER," +
                    KEY_AddressName + " TEXT," +
                    KEY_Address1 + " TEXT," +
                    KEY_Address2 + " TEXT," +
                    KEY_Address3 + " TEXT," +
                    KEY_City + " TEXT," +
                    KEY_Zip + " TEXT," +
                    KEY_StateAbbr + " TEXT," +
                    KEY_Lat + " REAL," +
                    KEY_Long + " REAL," +
                    KEY_IsRemoved + " INTEGER)";
        }


        @Override
        public String getIdColumnName() {
            return KEY_AddressId;
        }

        @Override
        public Collection<String> getSupportedSubpackages() {
            return Arrays.asList(KEY_OBJECT_NAME);
        }

        @Override
        public ModelType getModelType() {
            return ModelType.MAP_PIN_ADDRESS;
        }

        @Override
        public HashMap<String, HashMap<String, String>> getTableHashMap() {
            return null;
        }

        @Override
        public Model loadModel(Cursor c) {
            // Fills every public field from the current row. The caller must already have
            // positioned the cursor on a row and is responsible for closing it.
            MapPinAddress model = new MapPinAddress();
            model.mAddressId = readLong(c, KEY_AddressId);
            model.mMapPinId = readLong(c, KEY_MapPinId);
            model.mAddressName = readString(c, KEY_AddressName);
            model.mAddress1 = readString(c, KEY_Address1);
            model.mAddress2 = readString(c, KEY_Address2);
            model.mAddress3 = readString(c, KEY_Address3);
            model.mCity = readString(c, KEY_City);
            model.mZip = readString(c, KEY_Zip);
            model.mStateAbbr = readString(c, KEY_StateAbbr);
            model.mLat = readDouble(c, KEY_Lat);
            model.mLong = readDouble(c, KEY_Long);
            model.mIsRemoved = readBoolean(c, KEY_IsRemoved);
            return model;
        }

    }

    @Override
    public long getId() {
        return mAddressId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.MAP_PIN_ADDRESS;
    }
}
