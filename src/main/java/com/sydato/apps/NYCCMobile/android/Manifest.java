/*
 * Holds permission name strings as constants in a nested permission class.
 */
package com.sydato.apps.NYCCMobile.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
        public static final String MEDIA_CONTENT_CONTROL="android.permission.MEDIA_CONTENT_CONTROL";
    }
}
