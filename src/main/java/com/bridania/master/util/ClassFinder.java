package com.bridania.master.util;

import android.content.Context;

/**
 * Resolves a class named in resources.
 */
public class ClassFinder {

    private ClassFinder() {
    }

    /**
     * Null when no such class is found.
     */
    public static Class<?> findClass(Context context, String className) {
        try {
            // True initialises the class, so its static initialisers run now, through the
            // context's class loader.
            return Class.forName(className, true, context.getClassLoader());
        } catch (ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
