package com.bridania.master.modelcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.dispatch.DispatchSettings;
import com.bridania.master.map.MapConfiguration;
import com.bridania.master.model.Artist;
import com.bridania.master.model.Event;
import com.bridania.master.model.EventType;
import com.bridania.master.model.Faq;
import com.bridania.master.model.Feed;
import com.bridania.master.model.MapPinAddress;
import com.bridania.master.model.News;
import com.bridania.master.model.POI;
import com.bridania.master.model.PushTag;
import com.bridania.master.model.Sponsors;
import com.bridania.master.model.Stage;
import com.bridania.master.model.StageAddress;
import com.bridania.master.modelcore.dataset.DataSet;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads festival packages into the app database and serves its rows as models and data sets.
 */
public class ModelCore {

    /**
     * Every loader: each top-level package name goes to the loader that lists it, and the app
     * database creates the table of each.
     */
    private static final List<ModelLoader> LOADERS = Arrays.asList(
            DispatchSettings.LOADER,
            News.LOADER,
            Faq.LOADER,
            Feed.LOADER,
            MapPinAddress.LOADER,
            StageAddress.LOADER,
            MapConfiguration.LOADER,
            PushTag.LOADER,
            Artist.LOADER,
            Event.LOADER,
            EventType.LOADER,
            Stage.LOADER,
            Sponsors.LOADER,
            POI.LOADER);

    private static final ModelCore CORE = new ModelCore();
    /**
     * Keys carry no app id while reads go to the active app's database, so purgeCache must run
     * when the active app changes. The maps are concurrent because data sets are filled from pool
     * threads.
     */
    private static final Map<String, Model> MODELS = new ConcurrentHashMap<>();
    private static final Map<String, DataSet> DATA_SETS = new ConcurrentHashMap<>();

    private ModelCore() {
    }

    public static ModelCore getCore() {
        return CORE;
    }

    public List<ModelLoader> getLoaders() {
        return LOADERS;
    }

    /**
     * Drops the cached models and data sets.
     */
    public static void purgeCache() {
        MODELS.clear();
        DATA_SETS.clear();
    }

    /**
     * Streams a package: each table section's objects become rows of the database, and the
     * settings go to the active app's preferences. Unknown sections are skipped.
     */
    public void updateCoreData(InputStream packageJson, Database database, boolean skipPreferences) {
        try (JsonReader reader = new JsonReader(new InputStreamReader(packageJson, StandardCharsets.UTF_8))) {
            // The package must be one JSON object. Malformed JSON throws IllegalStateException,
            // which is caught below.
            reader.beginObject();
            while (reader.hasNext()) {
                // The first loader in LOADERS that lists the name wins.
                final ModelLoader loader = findLoader(reader.nextName());
                // Preference loaders consume the whole section value themselves.
                if (loader instanceof PreferenceModelLoader) {
                    ((PreferenceModelLoader) loader).parseModel(reader, database, skipPreferences);
                } else if (loader != null && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each object is written as soon as it is read, so a failure halfway stops
                        // after the rows already passed on.
                        persistData(database, loader.getTableName(), loader.getIdColumnName(),
                                loader.parseModel(reader, loader, database));
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public Model requestModel(Model.ModelType type, long id) throws JSONException {
        return requestModel(type, id, true);
    }

    /**
     * The model of the active app's row, or null when there is none. With useCache false the row
     * is read afresh.
     */
    public Model requestModel(Model.ModelType type, long id, boolean useCache) throws JSONException {
        final String key = type + ":" + id;
        // With useCache false the lookup is skipped, but the fresh row still replaces the cached
        // one.
        Model model = useCache ? MODELS.get(key) : null;
        if (model != null) {
            return model;
        }
        for (ModelLoader loader : LOADERS) {
            if (loader.getModelType() == type) {
                try (Cursor cursor = DatabaseFactory.getAppDatabase().rawQuery("SELECT * FROM " + loader.getTableName()
                        + " WHERE " + loader.getIdColumnName() + " = ?", String.valueOf(id))) {
                    // A missing row gives null and caches nothing, so the next request queries
                    // again.
                    if (cursor.moveToFirst()) {
                        model = loader.loadModel(cursor);
                        MODELS.put(key, model);
                    }
                }
                // Only the first loader of the type is consulted.
                break;
            }
        }
        return model;
    }

    /**
     * Loads a data set off the main thread: reload with the set cached under the tag, else load.
     * The result is cached under the tag and handed to onReady on the main thread.
     */
    public void requestDataSet(final String tag, final DataSet.DataSetLoader loader) {
        // Requests run on the shared pool, so two for one tag may overlap and the later put wins.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final DataSet cached = DATA_SETS.get(tag);
            final DataSet dataSet = cached != null ? loader.reload(cached) : loader.load();
            // A null result is not cached and the older set stays cached, but onReady still gets
            // the null.
            if (dataSet != null) {
                DATA_SETS.put(tag, dataSet);
            }
            new Handler(Looper.getMainLooper()).post(() -> loader.onReady(dataSet));
        });
    }

    /**
     * Updates the row with the values' id, or inserts it when there is none.
     */
    public void persistData(Database database, String table, String idColumn, ContentValues values) {
        final Object id = values.get(idColumn);
        // The update runs first. With no id, or when no row has it, the values are inserted, so
        // objects without an id always add new rows.
        if (id == null || database.update(table, values, idColumn + " = ?", id.toString()) == 0) {
            database.insert(table, values);
        }
    }

    /**
     * Null for an unknown name makes updateCoreData skip that section.
     */
    private static ModelLoader findLoader(String subpackage) {
        for (ModelLoader loader : LOADERS) {
            if (loader.getSupportedSubpackages().contains(subpackage)) {
                return loader;
            }
        }
        return null;
    }
}
