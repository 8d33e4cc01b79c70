/*
 * Reads the linked streaming account's id and product type from an app-wide store. Both read as
 * null until something writes them, and nothing in this class does.
 */
package com.bridania.master.preferences;

import android.content.Context;

/**
 * App-wide state of the festival user's linked accounts.
 */
public class FestUserPreferences extends AppAwarePreferences {

    private static final String FU_SPOTIFY_ID = "FU_SPOTIFY_ID";
    private static final String FU_SPOTIFY_PRODUCT_TYPE = "FU_SPOTIFY_PRODUCT_TYPE";

    FestUserPreferences(Context context) {
        super(context, FestUserPreferences.class.getSimpleName(), Context.MODE_PRIVATE, null);
    }

    public String getSpotifyId() {
        return getString(FU_SPOTIFY_ID, null);
    }

    public String getSpotifyProductType() {
        return getString(FU_SPOTIFY_PRODUCT_TYPE, null);
    }
}
