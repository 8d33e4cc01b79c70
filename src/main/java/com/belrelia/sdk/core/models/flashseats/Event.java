/*
 * Holds a marketplace event: id, name, venue name, local start time and time zone abbreviation.
 * AnalyticsUtils turns the name, venue and start into page-view context data.
 */
package com.belrelia.sdk.core.models.flashseats;

import java.util.Date;

public class Event {

    private long eventId;
    private String name;
    private String venueName;
    private Date localStartDateTime;
    private String timeZoneAbbr;

    public long getEventId() {
        return eventId;
    }

    public String getName() {
        return name;
    }

    public String getVenueName() {
        return venueName;
    }

    public Date getLocalStartDateTime() {
        return localStartDateTime;
    }

    public String getTimeZoneAbbr() {
        return timeZoneAbbr;
    }
}
