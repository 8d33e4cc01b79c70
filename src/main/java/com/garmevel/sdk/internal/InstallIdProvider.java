/*
 * Provides a per-install identifier, cached in memory after the first lookup. It first reads the
 * id from the SDK preference file. If none is there, it moves the value under the default
 * preference key randomuuidkey into the SDK file and deletes the old key. If neither file has one,
 * it generates and stores a random UUID.
 */
package com.garmevel.sdk.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class InstallIdProvider {

    protected static InstallIdProvider instance;

    private String installUuid;
    private Application application;

    private InstallIdProvider(Application application){
        this.application = application;
    }

    /**
     * The application from the first call is kept, and later arguments are ignored.
     */
    public static InstallIdProvider getInstance(Application application) {
        if(instance == null){
            instance = new InstallIdProvider(application);
        }
        return instance;
    }

    protected String getInstallId() {
        if (installUuid == null) {
            SharedPreferences sharedPrefs = application.getSharedPreferences(SdkController.sharedPreferencesName, Context.MODE_PRIVATE);
            installUuid = sharedPrefs.getString("installUUID", null);
            if(installUuid == null){
                installUuid = PreferenceManager.getDefaultSharedPreferences(application).getString("randomuuidkey", null);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (installUuid != null) {
                    editor.putString("installUUID", installUuid);
                    PreferenceManager.getDefaultSharedPreferences(application).edit().remove("randomuuidkey").apply();
                } else{
                    installUuid = UUID.randomUUID().toString();
                    editor.putString("installUUID", installUuid);
                }
                editor.apply();
            }
        }
        return installUuid;
    }
}
