/*
 * Stores FAQ entries in the Faq table through FaqLoader. That loader registers a JSON parser for
 * each column, names the table, the id column and the package section, and supplies the CREATE
 * TABLE statement. A Faq object keeps only its id, question and answer; category id, category name
 * and sort order stay in the table for the static queries. getCategories builds the category list
 * from grouped rows, and getQuestions then loads one category's questions through the same loader.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One question of the FAQ with its answer, in a category; the package lists them under "Faq".
 */
public class Faq extends Model {

    public static final String KEY_TABLE_NAME = "Faq";
    public static final String KEY_FAQ_ID = "FaqId";
    public static final String KEY_CATEGORY_ID = "CategoryId";
    public static final String KEY_CATEGORY_NAME = "CategoryName";
    public static final String KEY_QUESTION = "Question";
    public static final String KEY_DESCRIPTION = "Description";
    public static final String KEY_SORT_ORDER = "SortOrder";

    /**
     * This one instance also turns query rows into Faq objects in getQuestions.
     */
    public static final ModelLoader LOADER = new FaqLoader();

    private long faqId;
    private String question;
    private String description;

    /**
     * Private, so instances come only from FaqLoader.loadModel.
     */
    private Faq() {
    }

    @Override
    public long getId() {
        return faqId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.FAQ;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * The answer, as HTML.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Category id to name, each category once, in the order of its first question.
     */
    public static Map<Long, String> getCategories() {
        // LinkedHashMap keeps insertion order, which is the SQL order, so iterating the map yields
        // categories already sorted.
        Map<Long, String> categories = new LinkedHashMap<>();
        // Groups rows by category and orders the groups by their smallest SortOrder, with the
        // category id breaking ties. For example, category 7 with sort orders 3 and 9 and category
        // 2 with sort order 3 both rank at 3, so 2 comes first. Each category name comes from one
        // of its group's rows.
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT " + KEY_CATEGORY_ID + ", " + KEY_CATEGORY_NAME
                + " FROM " + KEY_TABLE_NAME + " GROUP BY " + KEY_CATEGORY_ID + " ORDER BY MIN(" + KEY_SORT_ORDER + "), "
                + KEY_CATEGORY_ID)) {
            while (c.moveToNext()) {
                categories.put(c.getLong(0), c.getString(1));
            }
        }
        return categories;
    }

    /**
     * The questions of a category in their order.
     */
    public static List<Faq> getQuestions(long categoryId) {
        List<Faq> questions = new ArrayList<>();
        // FaqId breaks SortOrder ties, so equal sort orders still come back in the same order each
        // time. SELECT * supplies every column that loadModel reads by name.
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT * FROM " + KEY_TABLE_NAME + " WHERE "
                + KEY_CATEGORY_ID + " = ? ORDER BY " + KEY_SORT_ORDER + ", " + KEY_FAQ_ID, String.valueOf(categoryId))) {
            while (c.moveToNext()) {
                // The cast holds because FaqLoader.loadModel always creates a Faq.
                questions.add((Faq) LOADER.loadModel(c));
            }
        }
        return questions;
    }

    private static final class FaqLoader extends ModelLoader {
        private FaqLoader() {
            // Each parser is keyed by the column it fills. The six keys match the six columns of
            // getSqlCreateString.
            putParserHelper(KEY_FAQ_ID, new JsonLongParser(KEY_FAQ_ID));
            putParserHelper(KEY_CATEGORY_ID, new JsonLongParser(KEY_CATEGORY_ID));
            putParserHelper(KEY_CATEGORY_NAME, new JsonStringParser(KEY_CATEGORY_NAME));
            putParserHelper(KEY_QUESTION, new JsonStringParser(KEY_QUESTION));
            putParserHelper(KEY_DESCRIPTION, new JsonStringParser(KEY_DESCRIPTION));
            putParserHelper(KEY_SORT_ORDER, new JsonLongParser(KEY_SORT_ORDER));
        }

        @Override
        public String getTableName() {
            return KEY_TABLE_NAME;
        }

        @Override
        public String getIdColumnName() {
            return KEY_FAQ_ID;
        }

        @Override
        public Collection<String> getSupportedSubpackages() {
            // The package section this loader accepts has the same name as the table.
            return Arrays.asList(KEY_TABLE_NAME);
        }

        @Override
        public ModelType getModelType() {
            return ModelType.FAQ;
        }

        @Override
        public HashMap<String, HashMap<String, String>> getTableHashMap() {
            return null;
        }

        @Override
        public Model loadModel(Cursor c) {
            Faq model = new Faq();
            model.faqId = readLong(c, KEY_FAQ_ID);
            model.question = readString(c, KEY_QUESTION);
            model.description = readString(c, KEY_DESCRIPTION);
            return model;
        }

        @Override
        public String getSqlCreateString() {
            // FaqId is the primary key, so two rows can never share an id.
            return "CREATE TABLE IF NOT EXISTS " + KEY_TABLE_NAME + "(" +
                    KEY_FAQ_ID + " INTEGER PRIMARY KEY," +
                    KEY_CATEGORY_ID + " INTEGER," +
                    KEY_CATEGORY_NAME + " TEXT," +
                    KEY_QUESTION + " TEXT," +
                    KEY_DESCRIPTION + " TEXT," +
                    KEY_SORT_ORDER + " INTEGER)";
        }
    }
}
