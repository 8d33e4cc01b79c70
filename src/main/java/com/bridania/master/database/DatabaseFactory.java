/*
 * Caches the app's Database objects in static fields: one per app id, created on demand with the
 * file name app_<id>.db, plus a single user, global and proximity database. init must run first,
 * because each database is built with the context stored at that moment; init also empties every
 * cache so that later calls build fresh objects. Every getter locks the class, so two threads
 * asking at once get the same object.
 */
package com.bridania.master.database;

import android.content.Context;

import com.bridania.master.model.EventAlert;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.modelcore.ModelLoader;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.ProximityDatabase;
import com.bridania.master.userdb.ArtistLike;
import com.bridania.master.userdb.MapPinItemSaved;
import com.bridania.master.userdb.ScheduledEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the databases: one per app id for the package data, and the user and global ones.
 */
public class DatabaseFactory {

    private static Context context;
    private static final Map<Integer, Database> APP_DATABASES = new HashMap<>();
    private static Database userDatabase;
    private static Database globalDatabase;
    private static Database proximityDatabase;

    private DatabaseFactory() {
    }

    /**
     * Keeps the application context; runs before the preferences exist.
     */
    public static synchronized void init(Context context) {
        DatabaseFactory.context = context.getApplicationContext();
        // Emptied so that no cached database keeps a context from an earlier init.
        APP_DATABASES.clear();
        userDatabase = null;
        globalDatabase = null;
        proximityDatabase = null;
    }

    /**
     * The database of the active app.
     */
    public static Database getAppDatabase() {
        // Reads the active app id on every call, so switching apps switches databases; for app 12
        // this returns the database backed by app_12.db.
        return getAppDatabase(PreferencesFactory.getGlobalPreferences().getActiveAppId());
    }

    public static synchronized Database getAppDatabase(int appId) {
        Database database = APP_DATABASES.get(appId);
        if (database == null) {
            database = new AppDatabase(context, appId);
            APP_DATABASES.put(appId, database);
        }
        return database;
    }

    /**
     * The user's own rows; its tables come with the user data classes.
     */
    public static synchronized Database getUserDatabase() {
        if (userDatabase == null) {
            // When the file is new, its tables are made from the create strings of these four user
            // data classes, in this order.
            userDatabase = new PlainDatabase(context, "user.db", ArtistLike.SQL_CREATE, ScheduledEvent.SQL_CREATE,
                    EventAlert.SQL_CREATE, MapPinItemSaved.SQL_CREATE);
        }
        return userDatabase;
    }

    public static synchronized Database getGlobalDatabase() {
        if (globalDatabase == null) {
            // Given no create statements, so a new file gets no tables from this class.
            globalDatabase = new PlainDatabase(context, "global.db");
        }
        return globalDatabase;
    }

    /**
     * The proximity rules, groups and reactions (schema version 4).
     */
    public static synchronized Database getProximityDatabase() {
        if (proximityDatabase == null) {
            proximityDatabase = new ProximityDatabase(context, 4);
        }
        return proximityDatabase;
    }

    /**
     * Holds a table for each loader that ModelCore registers.
     */
    private static final class AppDatabase extends Database {

        AppDatabase(Context context, int appId) {
            super(context, "app_" + appId + ".db");
        }

        @Override
        protected void onCreate() {
            // Loaders with no create string have no table here and are skipped.
            for (ModelLoader loader : ModelCore.getCore().getLoaders()) {
                if (loader.getSqlCreateString() != null) {
                    execSQL(loader.getSqlCreateString());
                }
            }
        }

        @Override
        protected int onUpgrade(int oldVersion, int newVersion) {
            // An upgrade runs the same create statements again.
            onCreate();
            return newVersion;
        }

        @Override
        public int getVersion() {
            return 1;
        }
    }

    private static final class PlainDatabase extends Database {

        private final String[] createStatements;

        PlainDatabase(Context context, String name, String... createStatements) {
            super(context, name);
            this.createStatements = createStatements;
        }

        @Override
        protected void onCreate() {
            for (String sql : createStatements) {
                execSQL(sql);
            }
        }

        @Override
        protected int onUpgrade(int oldVersion, int newVersion) {
            // Nothing in the file changes; the helper still records newVersion afterwards.
            return newVersion;
        }

        @Override
        public int getVersion() {
            return 1;
        }
    }
}
