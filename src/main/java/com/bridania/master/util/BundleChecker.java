package com.bridania.master.util;

import android.os.Bundle;

/**
 * Typed reads of bundle extras.
 */
public class BundleChecker {

    private BundleChecker() {
    }

    /**
     * The default when the bundle is null or lacks the key.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getExtra(String key, T defaultValue, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(key)) {
            return defaultValue;
        }
        // An unchecked cast: a value of another type fails where the caller uses it, not here. A
        // key present with a null value returns null, not the default.
        return (T) bundle.get(key);
    }

    /**
     * Throws IllegalArgumentException when the key is absent or its value is not a T.
     */
    public static <T> T getExtraOrThrow(String key, Class<T> type, Bundle bundle) {
        Object value = bundle == null ? null : bundle.get(key);
        // isInstance is false for null, so an absent key, a null value and a null bundle all
        // throw.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Missing extra " + key + " of type " + type.getSimpleName());
        }
        return type.cast(value);
    }
}
