package com.belrelia.sdk.core.models.flashseats;

/** An event with tickets for sale on the marketplace. */
public class Offer {

    /**
     * CacheManager.getOffer calls equals on this, so a cached offer needs a non-null id.
     */
    private String offerId;
    private Event event;

    public String getOfferId() {
        return offerId;
    }

    public Event getEvent() {
        return event;
    }
}
