package com.belrelia.sdk.core.models.flashseats;

/** One open listing of an event: how many tickets, at what price each. */
public class OfferList {

    public long offerListingId;
    public int splitFormat;
    public int quantity;
    /**
     * The price of one ticket: quantity 4 at 25.0 each totals 100.0.
     */
    public double pricePerTicket;
}
