package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

import java.util.List;

/**
 * A stage from the package's Stages section. Its address is StageAddress.
 */
public class Stage extends Model {

    public static final String KEY_TABLE_NAME = "Stages";
    public static final String KEY_STAGE_ID = "StageId";
    public static final String KEY_STAGE_NAME = "StageName";
    public static final String KEY_SORT_ORDER = "SortOrder";

    /**
     * SortOrder is stored and sorted on but not read into the model.
     */
    public static final ModelLoader LOADER = new TableLoader(KEY_TABLE_NAME, ModelType.STAGE,
            KEY_STAGE_ID + " INTEGER", KEY_STAGE_NAME + " TEXT", KEY_SORT_ORDER + " INTEGER") {
        @Override
        public Model loadModel(Cursor cursor) {
            Stage stage = new Stage();
            stage.stageId = readLong(cursor, KEY_STAGE_ID);
            stage.name = readString(cursor, KEY_STAGE_NAME);
            return stage;
        }
    };

    /**
     * Ties in SortOrder fall back to the name. SQLite sorts null SortOrder first.
     */
    private static final String BY_SORT_ORDER = " ORDER BY " + KEY_SORT_ORDER + ", " + KEY_STAGE_NAME;
    /**
     * NOCASE puts "alpha" before "Beta" instead of after it.
     */
    private static final String BY_NAME = " ORDER BY " + KEY_STAGE_NAME + " COLLATE NOCASE";

    private long stageId;
    private String name;

    @Override
    public long getId() {
        return stageId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.STAGE;
    }

    public String getName() {
        return name;
    }

    public static List<Stage> getSortedStages() {
        return query(BY_SORT_ORDER);
    }

    public static List<Stage> getSortedStagesByName() {
        return query(BY_NAME);
    }

    /**
     * Stages holding an event of one of the types, a "1,2,3" list.
     */
    public static List<Stage> getSortedStagesWithEventTypeIds(String ids) {
        // The args fill the placeholders inside the subquery.
        return query(withEventTypes(ids, "") + BY_SORT_ORDER, ModelQueries.withIds(ids));
    }

    /**
     * Stages holding an event of a type not in the list.
     */
    public static List<Stage> getSortedStagesNotWithEventTypeIds(String ids) {
        return query(withEventTypes(ids, " NOT") + BY_SORT_ORDER, ModelQueries.withIds(ids));
    }

    public static List<Stage> getSortedStagesWithEventTypeIdsAlphabetically(String ids) {
        return query(withEventTypes(ids, "") + BY_NAME, ModelQueries.withIds(ids));
    }

    public static List<Stage> getSortedStagesWithoutEventTypeIdsAlphabetically(String ids) {
        return query(withEventTypes(ids, " NOT") + BY_NAME, ModelQueries.withIds(ids));
    }

    /**
     * A stage appears if at least one of its events matches. With NOT, a stage with mixed types
     * still appears, and a stage without events never does.
     */
    private static String withEventTypes(String ids, String not) {
        return " WHERE " + KEY_STAGE_ID + " IN (SELECT " + Event.KEY_STAGE_ID + " FROM " + Event.KEY_TABLE_NAME
                + " WHERE " + Event.KEY_EVENT_TYPE_ID + not + ModelQueries.in(ids) + ")";
    }

    private static List<Stage> query(String clauses, String... args) {
        return TableLoader.loadAll(LOADER, clauses, args);
    }
}
