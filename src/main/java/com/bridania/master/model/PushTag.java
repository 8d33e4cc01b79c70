/*
 * Reads the master app's push tags from the PushTags table of that app's database and adds the
 * user's registration choice from the GCM preferences. Every lookup goes through query, which
 * loads each row with PushTagLoader and then stamps the tag with the master app id and its
 * registered flag. setRegistered writes the flag back under the same app id and tag id.
 * getTagFromId takes the master app id from the global preferences, while the list methods take it
 * as an argument.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;
import com.bridania.master.preferences.PreferencesFactory;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A push tag of the master app, from the package's PushTags section. Whether the user registered
 * for it is kept in the GCM preferences, apart from the package row, so a package refresh keeps
 * the choice.
 */
public class PushTag extends Model {
    public static final ModelLoader LOADER = new PushTagLoader();

    private long pushTagId;
    private String name;
    private String displayName;
    /**
     * Set by query after loading, because the row has no app id column. setRegistered needs it to
     * address the preference.
     */
    private int masterAppId;
    /**
     * A copy of the preference taken at load time. Within this class it changes only through
     * setRegistered.
     */
    private boolean registered;

    private PushTag() {
    }

    @Override
    public long getId() {
        return pushTagId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.PUSH_TAG;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
        // Updates the field and the preference together, so this object and later queries agree.
        PreferencesFactory.getGCMPreferences().setPushTagRegistered(masterAppId, pushTagId, registered);
    }

    /**
     * The master app's tag with this id, or null when there is none.
     */
    public static PushTag getTagFromId(Long id) {
        // The id goes through String.valueOf, so a null id binds as the text "null", and an
        // integer key never equals that text.
        List<PushTag> tags = query(PreferencesFactory.getGlobalPreferences().getMasterAppId(),
                " WHERE PushTagId = ?", String.valueOf(id));
        // PushTagId is the primary key, so at most one tag matches.
        return tags.isEmpty() ? null : tags.get(0);
    }

    public static ArrayList<PushTag> getAllRegisteredTags(int masterAppId) {
        ArrayList<PushTag> registeredTags = new ArrayList<>();
        // Registration is not stored in the table, so every tag is loaded and the list is filtered
        // in Java by the preference flag.
        for (PushTag tag : query(masterAppId, "")) {
            if (tag.registered) {
                registeredTags.add(tag);
            }
        }
        return registeredTags;
    }

    public static List<PushTag> getAllRegisteredTagsAsList(int masterAppId) {
        // Returns the same list as getAllRegisteredTags, typed as List.
        return getAllRegisteredTags(masterAppId);
    }

    /**
     * The names of the registered tags.
     */
    public static JSONArray getAllRegisteredTagsAsJSONArray(int masterAppId) {
        JSONArray names = new JSONArray();
        for (PushTag tag : getAllRegisteredTags(masterAppId)) {
            // Collects the tag names, not the display names, in the order the table query returns
            // them.
            names.put(tag.name);
        }
        return names;
    }

    public static List<PushTag> getNotAdHocTags(int masterAppId) {
        // IFNULL counts a NULL IsAdHoc as not ad hoc, so such tags are included.
        return query(masterAppId, " WHERE IFNULL(IsAdHoc, 0) = 0");
    }

    private static ArrayList<PushTag> query(int masterAppId, String where, String... args) {
        ArrayList<PushTag> tags = new ArrayList<>();
        // The database is chosen by masterAppId rather than the active app. The where text is
        // appended right after the table name, so it must begin with a space, and args fill its
        // placeholders.
        try (Cursor c = DatabaseFactory.getAppDatabase(masterAppId).rawQuery("SELECT * FROM PushTags" + where, args)) {
            while (c.moveToNext()) {
                PushTag tag = (PushTag) LOADER.loadModel(c);
                tag.masterAppId = masterAppId;
                // Reads the preference once per row, so every returned tag reflects its stored
                // choice.
                tag.registered = PreferencesFactory.getGCMPreferences().isPushTagRegistered(masterAppId, tag.pushTagId);
                tags.add(tag);
            }
        }
        return tags;
    }

    private static final class PushTagLoader extends ModelLoader {
        private PushTagLoader() {
            // IsAdHoc is parsed into the table for the where filter in getNotAdHocTags but is
            // never kept on the model.
            putParserHelper("PushTagId", new JsonLongParser("PushTagId"));
            putParserHelper("Name", new JsonStringParser("Name"));
            putParserHelper("DisplayName", new JsonStringParser("DisplayName"));
            putParserHelper("IsAdHoc", new JsonBooleanParser("IsAdHoc"));
        }

        @Override
        public String getTableName() {
            return "PushTags";
        }

        @Override
        public String getIdColumnName() {
            return "PushTagId";
        }

        @Override
        public Collection<String> getSupportedSubpackages() {
            return Arrays.asList("PushTags");
        }

        @Override
        public ModelType getModelType() {
            return ModelType.PUSH_TAG;
        }

        @Override
        public HashMap<String, HashMap<String, String>> getTableHashMap() {
            return null;
        }

        @Override
        public Model loadModel(Cursor c) {
            PushTag model = new PushTag();
            model.pushTagId = readLong(c, "PushTagId");
            model.name = readString(c, "Name");
            model.displayName = readString(c, "DisplayName");
            return model;
        }

        @Override
        public String getSqlCreateString() {
            // With PushTagId as INTEGER PRIMARY KEY, the table holds at most one row per tag id.
            return "CREATE TABLE IF NOT EXISTS PushTags(" +
                    "PushTagId INTEGER PRIMARY KEY," +
                    "Name TEXT," +
                    "DisplayName TEXT," +
                    "IsAdHoc INTEGER)";
        }
    }
}
