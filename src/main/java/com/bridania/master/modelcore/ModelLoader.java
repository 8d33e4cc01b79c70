package com.bridania.master.modelcore;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridania.master.database.Database;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads one kind of model: its package section from JSON into table rows, and its rows back into
 * models.
 */
public abstract class ModelLoader {

    /**
     * JSON name to the parser that stores its value.
     */
    protected Map<String, JsonParser> mParserMap = new HashMap<>();

    protected ModelLoader() {
    }

    public abstract String getTableName();

    public abstract String getIdColumnName();

    /**
     * The top-level package names whose content this loader reads.
     */
    public abstract Collection<String> getSupportedSubpackages();

    public abstract Model.ModelType getModelType();

    public abstract HashMap<String, HashMap<String, String>> getTableHashMap();

    public abstract Model loadModel(Cursor cursor);

    public abstract String getSqlCreateString();

    /**
     * A second parser for the same name replaces the first.
     */
    protected void putParserHelper(String jsonName, JsonParser parser) {
        mParserMap.put(jsonName, parser);
    }

    /**
     * Reads one JSON object into values through the parsers of the given loader. Names without a
     * parser are skipped; a value of the wrong type leaves its field out.
     */
    public ContentValues parseModel(JsonReader reader, ModelLoader loader, Database database) throws IOException {
        final ContentValues values = new ContentValues();
        reader.beginObject();
        while (reader.hasNext()) {
            // The given loader's parsers are used, not this one's.
            final JsonParser parser = loader.mParserMap.get(reader.nextName());
            if (parser == null) {
                reader.skipValue();
                continue;
            }
            try {
                parser.parse(reader, values);
            } catch (IllegalStateException | NumberFormatException e) {
                reader.skipValue();
            }
        }
        reader.endObject();
        return values;
    }

    /**
     * A column missing from the cursor reads as 0 instead of throwing.
     */
    protected static long readLong(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    protected static String readString(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    protected static boolean readBoolean(Cursor cursor, String column) {
        // JSON booleans are stored by SQLite as 1 or 0, so any nonzero value is true.
        return readLong(cursor, column) != 0;
    }

    protected static double readDouble(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getDouble(index);
    }

    public interface JsonParser {
        void parse(JsonReader reader, ContentValues values) throws IOException;
    }

    /**
     * Stores a value under its column; a JSON null is stored as null.
     */
    abstract static class ColumnParser implements JsonParser {
        protected final String column;

        ColumnParser(String column) {
            this.column = column;
        }

        @Override
        public final void parse(JsonReader reader, ContentValues values) throws IOException {
            // JSON null writes an explicit SQL null, so an update clears the column. A key missing
            // from the object leaves the column untouched on update.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                values.putNull(column);
            } else {
                read(reader, values);
            }
        }

        abstract void read(JsonReader reader, ContentValues values) throws IOException;
    }

    public static class JsonLongParser extends ColumnParser {
        public JsonLongParser(String column) {
            super(column);
        }

        @Override
        void read(JsonReader reader, ContentValues values) throws IOException {
            values.put(column, reader.nextLong());
        }
    }

    public static class JsonStringParser extends ColumnParser {
        public JsonStringParser(String column) {
            super(column);
        }

        @Override
        void read(JsonReader reader, ContentValues values) throws IOException {
            values.put(column, reader.nextString());
        }
    }

    public static class JsonBooleanParser extends ColumnParser {
        public JsonBooleanParser(String column) {
            super(column);
        }

        @Override
        void read(JsonReader reader, ContentValues values) throws IOException {
            values.put(column, reader.nextBoolean());
        }
    }

    public static class JsonDoubleParser extends ColumnParser {
        public JsonDoubleParser(String column) {
            super(column);
        }

        @Override
        void read(JsonReader reader, ContentValues values) throws IOException {
            values.put(column, reader.nextDouble());
        }
    }
}
