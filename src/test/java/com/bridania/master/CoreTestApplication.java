package com.bridania.master;

import android.app.Application;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.ContextHelper;

/**
 * The test host's application until MyApplication compiles: it makes the three calls that
 * MyApplication.onCreate makes first.
 */
public class CoreTestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHelper.setApplicationContext(this);
        DatabaseFactory.init(this);
        PreferencesFactory.init(this);
    }
}
