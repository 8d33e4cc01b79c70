/*
 * Keeps one on/off flag per event type in an app-wide store, keyed by the prefix plus the event
 * type id, so type 12 uses EP_FILTER_ON_12. A flag that was never set reads as off.
 */
package com.bridania.master.preferences;

import android.content.Context;

/**
 * App-wide lineup filter state, one flag per event type.
 */
public class EventPreferences extends AppAwarePreferences {

    private static final String EP_FILTER_ON = "EP_FILTER_ON_";

    EventPreferences(Context context) {
        super(context, EventPreferences.class.getSimpleName(), Context.MODE_PRIVATE, null);
    }

    public boolean isFilterOn(long eventTypeId) {
        return getBoolean(EP_FILTER_ON + eventTypeId, false);
    }

    public void setFilterOn(long eventTypeId, boolean on) {
        putBoolean(EP_FILTER_ON + eventTypeId, on);
    }
}
