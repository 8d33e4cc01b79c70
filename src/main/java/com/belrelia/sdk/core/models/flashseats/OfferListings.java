/*
 * Serves several listing calls, carrying open OfferList entries, orders and ticket listings, each
 * starting empty. offerListings is a public field, while orders and listings are read through
 * getters.
 */
package com.belrelia.sdk.core.models.flashseats;

import java.util.ArrayList;
import java.util.List;

public class OfferListings extends BaseResonseModel {

    public List<OfferList> offerListings = new ArrayList<>();
    private List<Order> orders = new ArrayList<>();
    private List<TicketListing> listings = new ArrayList<>();

    public List<Order> getOrders() {
        return orders;
    }

    public List<TicketListing> getListings() {
        return listings;
    }
}
