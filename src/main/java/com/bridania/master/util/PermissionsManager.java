/*
 * Checks whether fine location or audio recording is currently granted to the app; it only reports
 * the state and never requests either permission.
 */
package com.bridania.master.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsManager {

    private PermissionsManager() {
    }

    public static boolean isLocationPermissionGranted(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isMicrophonePermissionsGranted(Context context) {
        return isGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    private static boolean isGranted(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, including a denial, yields false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
