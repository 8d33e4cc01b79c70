/*
 * Describes one address row whose key strings serve as JSON field names and SQLite column names.
 * The nested loader registers a typed JSON parser per key, builds the table's CREATE statement
 * with AddressId as primary key, and rebuilds instances from a Cursor by passing each key to typed
 * read helpers. The shared LOADER instance is how callers reach all of this. The two
 * createAddressLine methods format the loaded fields into display text.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class StageAddress extends Model {
    /**
     * Table name and object name are both "Address"; the object name is the one entry the loader
     * reports from getSupportedSubpackages.
     */
    public static final String KEY_TABLE_NAME = "Address";
    public static final String KEY_OBJECT_NAME = "Address";

    /**
     * Each key is used for the JSON parser, for the SQL column definition and for the cursor read,
     * so renaming one changes all three at once.
     */
    public static final String KEY_StageId = "StageId";
    public static final String KEY_AddressId = "AddressId";
    public static final String KEY_AddressName = "AddressName";
    public static final String KEY_Address1 = "Address1";
    public static final String KEY_Address2 = "Address2";
    public static final String KEY_Address3 = "Address3";
    public static final String KEY_City = "City";
    public static final String KEY_Zip = "Zip";
    public static final String KEY_StateId = "StateId";
    public static final String KEY_StateAbbr = "StateAbbr";
    public static final String KEY_StateName = "StateName";
    public static final String KEY_CountryId = "CountryId";
    public static final String KEY_CountryAbbr = "CountryAbbr";
    public static final String KEY_CountryName = "CountryName";
    public static final String KEY_Lat = "Lat";
    public static final String KEY_Long = "Long";
    public static final String KEY_IsRemoved = "IsRemoved";
    public static final String KEY_AddDate = "AddDate";
    /**
     * ExtraA, ExtraB and ExtraC appear only in the CREATE statement: no parser is registered and
     * no field is loaded for them.
     */
    public static final String KEY_ExtraA = "ExtraA";
    public static final String KEY_ExtraB = "ExtraB";
    public static final String KEY_ExtraC = "ExtraC";

    public long mStageId;
    public long mAddressId;
    public String mAddressName;
    public String mAddress1;
    public String mAddress2;
    public String mAddress3;
    public String mCity;
    public String mZip;
    public long mStateId;
    public String mStateAbbr;
    public String mStateName;
    public long mCountryId;
    public String mCountryAbbr;
    public String mCountryName;
    /**
     * Latitude and longitude are held as doubles and stored in REAL columns.
     */
    public double mLat;
    public double mLong;
    /**
     * Kept as a boolean here but stored in an INTEGER column, and read back through readBoolean.
     */
    public boolean mIsRemoved;
    public long mAddDate;

    public static Long PARENT_ID;

    public static final ModelLoader LOADER = new StageAddressLoader();

    public static class StageAddressLoader extends ModelLoader {

        /**
         * Registers 18 parsers, one per loaded field, each matching that field's Java type: long,
         * String, double or boolean.
         */
        public StageAddressLoader() {
            putParserHelper(KEY_StageId, new JsonLongParser(KEY_StageId));
            putParserHelper(KEY_AddressId, new JsonLongParser(KEY_AddressId));
            putParserHelper(KEY_AddressName, new JsonStringParser(KEY_AddressName));
            putParserHelper(KEY_Address1, new JsonStringParser(KEY_Address1));
            putParserHelper(KEY_Address2, new JsonStringParser(KEY_Address2));
            putParserHelper(KEY_Address3, new JsonStringParser(KEY_Address3));
            putParserHelper(KEY_City, new JsonStringParser(KEY_City));
            putParserHelper(KEY_Zip, new JsonStringParser(KEY_Zip));
            putParserHelper(KEY_StateId, new JsonLongParser(KEY_StateId));
            putParserHelper(KEY_StateAbbr, new JsonStringParser(KEY_StateAbbr));
            putParserHelper(KEY_StateName, new JsonStringParser(KEY_StateName));
            putParserHelper(KEY_CountryId, new JsonLongParser(KEY_CountryId));
            putParserHelper(KEY_CountryAbbr, new JsonStringParser(KEY_CountryAbbr));
            putParserHelper(KEY_CountryName, new JsonStringParser(KEY_CountryName));
            putParserHelper(KEY_Lat, new JsonDoubleParser(KEY_Lat));
            putParserHelper(KEY_Long, new JsonDoubleParser(KEY_Long));
            putParserHelper(KEY_IsRemoved, new JsonBooleanParser(KEY_IsRemoved));
            putParserHelper(KEY_AddDate, new JsonLongParser(KEY_AddDate));
        }

        @Override
        public HashMap<String, HashMap<String, String>> getTableHashMap() {
            return null;
        }

        @Override
        public String getTableName() {
            return StageAddress.KEY_TABLE_NAME;
        }

        @Override
        public String getIdColumnName() {
            // AddressId is both the id column and the value getId returns, so rows and models
            // share one identity.
            return StageAddress.KEY_AddressId;
        }

        @Override
        public ModelType getModelType() {
            return ModelType.STAGE_ADDRESS;
        }

        @Override
        public Collection<String> getSupportedSubpackages() {
            return Arrays.asList(StageAddress.KEY_OBJECT_NAME);
        }

        /**
         * Produces one statement such as "CREATE TABLE IF NOT EXISTS Address(AddressId INTEGER
         * PRIMARY KEY,StageId INTEGER,...,ExtraC TEXT)". Every column but the last ends with a
         * comma, and the last closes the parenthesis. A new column must go before ExtraC or take
         * over the closing ")". Because of IF NOT EXISTS, an existing table is left as it is, and
         * columns added here later will not appear in it.
         */
        @Override
        public String getSqlCreateString() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(getTableName());
            builder.append("(");
            builder.append(getIdColumnName());
            // In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so AddressId values are
            // unique per row.
            builder.append(" INTEGER PRIMARY KEY,");
            builder.append(KEY_StageId);
            builder.append(" INTEGER,");
            builder.append(KEY_AddressName);
            builder.append(" TEXT,");
            builder.append(KEY_Address1);
            builder.append(" TEXT,");
            builder.append(KEY_Address2);
            builder.append(" TEXT,");
            builder.append(KEY_Address3);
            builder.append(" TEXT,");
            builder.append(KEY_City);
            builder.append(" TEXT,");
            builder.append(KEY_Zip);
            builder.append(" TEXT,");
            builder.append(KEY_StateId);
            builder.append(" INTEGER,");
            builder.append(KEY_StateAbbr);
            builder.append(" TEXT,");
            builder.append(KEY_StateName);
            builder.append(" TEXT,");
            builder.append(KEY_CountryId);
            builder.append(" INTEGER,");
            builder.append(KEY_CountryAbbr);
            builder.append(" TEXT,");
            builder.append(KEY_CountryName);
            builder.append(" TEXT,");
            builder.append(KEY_Lat);
            builder.append(" REAL,");
            builder.append(KEY_Long);
            builder.append(" REAL,");
            builder.append(KEY_IsRemoved);
            builder.append(" INTEGER,");
            builder.append(KEY_AddDate);
            builder.append(" INTEGER,");
            builder.append(KEY_ExtraA);
            builder.append(" INTEGER,");
            builder.append(KEY_ExtraB);
            builder.append(" INTEGER,");
            builder.append(KEY_ExtraC);
            builder.append(" TEXT)");

            return builder.toString();
        }

        /**
         * The cursor must already sit on a row that holds these columns. Values are fetched by
         * key, so the column order of the query does not matter.
         */
        @Override
        public Model loadModel(Cursor cursor) {
            StageAddress stageAddress = new StageAddress();
            stageAddress.mStageId = readLong(cursor, StageAddress.KEY_StageId);
            stageAddress.mAddressId = readLong(cursor, StageAddress.KEY_AddressId);
            stageAddress.mAddressName = readString(cursor, StageAddress.KEY_AddressName);
            stageAddress.mAddress1 = readString(cursor, StageAddress.KEY_Address1);
            stageAddress.mAddress2 = readString(cursor, StageAddress.KEY_Address2);
            stageAddress.mAddress3 = readString(cursor, StageAddress.KEY_Address3);
            stageAddress.mCity = readString(cursor, StageAddress.KEY_City);
            stageAddress.mZip = readString(cursor, StageAddress.KEY_Zip);
            stageAddress.mStateId = readLong(cursor, StageAddress.KEY_StateId);
            stageAddress.mStateAbbr = readString(cursor, StageAddress.KEY_StateAbbr);
            stageAddress.mStateName = readString(cursor, StageAddress.KEY_StateName);
            stageAddress.mCountryId = readLong(cursor, StageAddress.KEY_CountryId);
            stageAddress.mCountryAbbr = readString(cursor, StageAddress.KEY_CountryAbbr);
            stageAddress.mCountryName = readString(cursor, StageAddress.KEY_CountryName);
            stageAddress.mLat = readDouble(cursor, StageAddress.KEY_Lat);
            stageAddress.mLong = readDouble(cursor, StageAddress.KEY_Long);
            stageAddress.mIsRemoved = readBoolean(cursor, StageAddress.KEY_IsRemoved);
            stageAddress.mAddDate = readLong(cursor, StageAddress.KEY_AddDate);

            return stageAddress;
        }
    }

    @Override
    public long getId() {
        return mAddressId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.STAGE_ADDRESS;
    }

    /**
     * Parts are nested, not independent: Address2 is added only when Address1 is non-null, and
     * Address3 only when Address2 is too. Example: Address1 "12 Main St", Address2 null, Address3
     * "Unit 4" gives "12 Main St", and Address3 is dropped. If all three are null the result is
     * "". Empty strings count as present and still add ", ".
     */
    public String createAddressLine1() {
        String textLine = "";
        if (mAddress1 != null) {
            textLine = textLine + mAddress1;

            if (mAddress2 != null) {
                textLine = textLine + ", " + mAddress2;
                if (mAddress3 != null) {
                    textLine = textLine + ", " + mAddress3;
                }
            }
        }

        return textLine;
    }

    /**
     * Each part is checked on its own, so separators can lead. City null, StateName "Ohio", Zip
     * "43004" gives ", Ohio 43004". The state's full name is used, not its abbreviation.
     */
    public String createAddressLine2() {

        String textLine = "";
        if (mCity != null) {
            textLine = textLine + mCity;
        }

        if (mStateName != null) {
            textLine = textLine + ", " + mStateName;
        }

        if (mZip != null) {
            textLine = textLine + " " + mZip;
        }

        return textLine;
    }
}
