/*
 * Holds an event's title, venue, image URL, start date and further dates, exposed through getters
 * only with no setters.
 */
package com.belrelia.sdk.core.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Event {

    private String title;
    private Venue venue;
    private String imageUrl;
    /**
     * Starts empty, so callers can loop over it without a null check when no value replaces it.
     */
    private List<Date> additionalDates = new ArrayList<>();
    private Date eventStartDate;

    public String getTitle() {
        return title;
    }

    public Venue getVenue() {
        return venue;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<Date> getAdditionalDates() {
        return additionalDates;
    }

    public Date getEventStartDate() {
        return eventStartDate;
    }
}
