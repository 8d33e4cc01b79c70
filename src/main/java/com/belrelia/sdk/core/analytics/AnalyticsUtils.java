package com.belrelia.sdk.core.analytics;

import com.belrelia.sdk.core.models.flashseats.Event;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsUtils {

    private AnalyticsUtils() {
    }

    /** The event's name, venue and start, as context data of a page view. */
    public static Map<String, String> contextDataForEvent(Event event) {
        Map<String, String> data = new HashMap<>();
        data.put("eventName", event.getName());
        data.put("venueName", event.getVenueName());
        // String.valueOf turns a null start into the text "null" instead of failing. A null event
        // throws.
        data.put("eventStart", String.valueOf(event.getLocalStartDateTime()));
        return data;
    }
}
