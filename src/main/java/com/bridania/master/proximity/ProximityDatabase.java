/*
 * Builds the proximity database: a new database gets one table from each of seven model classes,
 * and an older one is brought up to version 4 by adding a tone_id column to rules. The file name
 * joins a global preference name with the version passed in, so each version number opens a
 * differently named database.
 */
package com.bridania.master.proximity;

import android.content.Context;

import com.bridania.master.database.Database;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.models.Group;
import com.bridania.master.proximity.models.GroupReaction;
import com.bridania.master.proximity.models.Reaction;
import com.bridania.master.proximity.models.ReactionsGroups;
import com.bridania.master.proximity.models.Rule;
import com.bridania.master.proximity.models.RuleGroup;
import com.bridania.master.proximity.models.TimeWindow;

public class ProximityDatabase extends Database {
    private static final String TAG = "ProximityDatabase";

    /**
     * Constructor gets global preferences.
     *
     * @param c Context object
     */
    public ProximityDatabase(Context c, int version) {
        // With a preference name of "prox" and version 4, the database is named "prox-4".
        this(c, PreferencesFactory.getGlobalPreferences().getProximityDatabaseName() + "-" + version);
    }


    private ProximityDatabase(Context c, String databaseName) {
        super(c, databaseName);
    }

    @Override
    protected int onUpgrade(int oldVersion, int newVersion) {
        if (oldVersion < 4)
            upgradeToVersion4();

        // Reports newVersion as reached whenever the version 4 step ran or was not needed.
        return newVersion;
    }

    @Override
    protected void onCreate() {
        execSQL(Reaction.getSqlCreateString());
        execSQL(Group.getSqlCreateString());
        execSQL(Rule.getSqlCreateString());
        execSQL(TimeWindow.getSqlCreateString());
        execSQL(RuleGroup.getSqlCreateString());
        execSQL(GroupReaction.getSqlCreateString());
        execSQL(ReactionsGroups.getSqlCreateString());
    }

    protected void upgradeToVersion4() {
        try {
            // Any exception here is dropped, so the step can run again even if the column already
            // exists.
            execSQL("ALTER TABLE rules ADD COLUMN tone_id TEXT");
        } catch (Exception ignore) {

        }
    }

    @Override
    public int getVersion() {
        // increment when updating schema //
        return 4;
    }
}
