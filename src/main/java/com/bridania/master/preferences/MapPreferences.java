/*
 * Stores a parking password and a hybrid-map flag, and reads an employee-map flag that is off when
 * unset. No method here reads the first two keys or writes the third.
 */
package com.bridania.master.preferences;

import android.content.Context;

public class MapPreferences extends AppAwarePreferences {

    /**
     * Each key is fixed, so every call writes or reads the same entry of this store.
     */
    private static final String MP_PARKING_PASSWORD = "MP_PARKING_PASSWORD";
    private static final String MP_HYBRID_MAP_ENABLED = "MP_HYBRID_MAP_ENABLED";
    private static final String MP_EMPLOYEE_MAP_ON = "MP_EMPLOYEE_MAP_ON";

    MapPreferences(Context context) {
        super(context, MapPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public void putParkingPassword(String password) {
        putString(MP_PARKING_PASSWORD, password);
    }

    public void putHyrbridMapEnabled(boolean enabled) {
        putBoolean(MP_HYBRID_MAP_ENABLED, enabled);
    }

    public boolean isEmployeeMapOn() {
        return getBoolean(MP_EMPLOYEE_MAP_ON, false);
    }
}
