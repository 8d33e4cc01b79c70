package com.bridania.master.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A loader whose package section has the name of its table and whose JSON keys are its column
 * names. Each column is given as "Name TYPE" (INTEGER, TEXT or BOOLEAN); the first is the id.
 */
abstract class TableLoader extends ModelLoader {

    private final String table;
    private final Model.ModelType type;
    private final String[] columns;

    TableLoader(String table, Model.ModelType type, String... columns) {
        this.table = table;
        this.type = type;
        this.columns = columns;
        for (String column : columns) {
            // The split is on one space, so each entry must be exactly "Name TYPE". Any type other
            // than TEXT or BOOLEAN, INTEGER included, gets a long parser.
            final String[] nameAndType = column.split(" ");
            final String name = nameAndType[0];
            switch (nameAndType[1]) {
                case "TEXT":
                    putParserHelper(name, new JsonStringParser(name));
                    break;
                case "BOOLEAN":
                    putParserHelper(name, new JsonBooleanParser(name));
                    break;
                default:
                    putParserHelper(name, new JsonLongParser(name));
            }
        }
    }

    /**
     * The models of the active app's rows that the clauses select, in their order.
     */
    @SuppressWarnings("unchecked")
    static <T extends Model> List<T> loadAll(ModelLoader loader, String clauses, String... args) {
        List<T> models = new ArrayList<>();
        // This reads the active app's database; unlike PushTag, it takes no app id.
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT * FROM " + loader.getTableName() + clauses, args)) {
            while (c.moveToNext()) {
                // The cast is unchecked, so a T that does not match the loader's model fails only
                // where an element is used.
                models.add((T) loader.loadModel(c));
            }
        }
        return models;
    }

    @Override
    public String getTableName() {
        return table;
    }

    @Override
    public String getIdColumnName() {
        // The id column is the name part of the first column.
        return columns[0].split(" ")[0];
    }

    @Override
    public Collection<String> getSupportedSubpackages() {
        return Collections.singletonList(table);
    }

    @Override
    public Model.ModelType getModelType() {
        return type;
    }

    @Override
    public HashMap<String, HashMap<String, String>> getTableHashMap() {
        return null;
    }

    @Override
    public String getSqlCreateString() {
        // Given ("SponsorId INTEGER", "SponsorImageUrl TEXT"), this builds "CREATE TABLE IF NOT
        // EXISTS Sponsors(SponsorId INTEGER PRIMARY KEY,SponsorImageUrl TEXT)".
        return "CREATE TABLE IF NOT EXISTS " + table + "(" + columns[0] + " PRIMARY KEY,"
                + TextUtils.join(",", Arrays.copyOfRange(columns, 1, columns.length)) + ")";
    }
}
