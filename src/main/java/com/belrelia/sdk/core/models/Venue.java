/*
 * Holds a venue's title and its time zone name.
 */
package com.belrelia.sdk.core.models;

public class Venue {

    private String venueTitle;
    private String timezoneName;

    public String getVenueTitle() {
        return venueTitle;
    }

    public String getTimezoneName() {
        return timezoneName;
    }
}
