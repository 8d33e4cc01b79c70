/*
 * Static helpers for the install: a per-install id stored in the SDK's preferences, and the host
 * app's package info. Both read through Settings.getInstance(), so Settings must already hold a
 * context and preferences.
 */
package com.belrelia.sdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belrelia.sdk.core.Settings;

import java.util.UUID;

public final class DeviceUtils {

    private static final String DEVICE_ID_KEY = "device_id";

    private DeviceUtils() {
    }

    /** An id made on the first call and kept in the SDK's preferences. */
    public static String getDeviceId() {
        SharedPreferences preferences = Settings.getInstance().getSharedPreferences();
        String id = preferences.getString(DEVICE_ID_KEY, null);
        // On the first call nothing is stored yet, so a random UUID is created, saved, and
        // returned. Later calls return the saved value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes in the background, but the new id is returned straight away, so the
            // caller does not wait for the write.
            preferences.edit().putString(DEVICE_ID_KEY, id).apply();
        }
        return id;
    }

    public static PackageInfo getPackageInfo() {
        Context context = Settings.getInstance().getContext();
        try {
            // Flags 0 asks for the basic PackageInfo only; this looks up the host app's own
            // package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The caller must handle null here, since lookup failure is swallowed rather than
            // thrown.
            return null;
        }
    }
}
