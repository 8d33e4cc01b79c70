package com.bridania.master.modelcore;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridania.master.database.Database;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.HashMap;

/**
 * A loader whose package section feeds preferences instead of a table.
 */
public abstract class PreferenceModelLoader extends ModelLoader {

    protected PreferenceModelLoader() {
    }

    /**
     * updateCoreData calls this with the reader at the section's value and drops the returned
     * values.
     */
    public ContentValues parseModel(JsonReader reader, Database database, boolean skipPreferences) throws IOException {
        return parseModel(reader, this, database);
    }

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public String getIdColumnName() {
        return null;
    }

    @Override
    public Model.ModelType getModelType() {
        // A null type never equals the type requestModel looks up, so these loaders are never
        // queried as tables.
        return null;
    }

    @Override
    public HashMap<String, HashMap<String, String>> getTableHashMap() {
        return null;
    }

    @Override
    public Model loadModel(Cursor cursor) {
        return null;
    }

    @Override
    public String getSqlCreateString() {
        return null;
    }
}
