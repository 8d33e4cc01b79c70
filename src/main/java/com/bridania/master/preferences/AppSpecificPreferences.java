package com.bridania.master.preferences;

import android.content.Context;

/**
 * Free-form values of one app, copied from the package's settings by JSON type.
 */
public class AppSpecificPreferences extends AppAwarePreferences {

    AppSpecificPreferences(Context context) {
        super(context, AppSpecificPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences has no double, so the value is kept as its long bits.
     */
    public void putDouble(String key, double value) {
        putLong(key, Double.doubleToRawLongBits(value));
    }
}
