/*
 * Holds three lists in a shared in-memory store: orders, ticket listings and offers, each replaced
 * wholesale by its save method. Lookups scan linearly and return null or an empty list when
 * nothing matches, including on an empty cache. getOrders and getOffers return the live lists, so
 * changes made by callers alter the cache until the next save.
 */
package com.belrelia.sdk.core.managers.flashseats;

import com.belrelia.sdk.core.models.flashseats.Offer;
import com.belrelia.sdk.core.models.flashseats.Order;
import com.belrelia.sdk.core.models.flashseats.Ticket;
import com.belrelia.sdk.core.models.flashseats.TicketListing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keeps the member's last orders, listings and the marketplace offers in memory. */
public class CacheManager {

    private static final CacheManager instance = new CacheManager();

    private List<Order> orders = new ArrayList<>();
    private List<TicketListing> listings = new ArrayList<>();
    private List<Offer> offers = new ArrayList<>();

    public static CacheManager getInstance() {
        return instance;
    }

    public void saveOrderData(Order[] orders) {
        // Arrays.asList gives a fixed-size view of the array, so copying it into an ArrayList
        // yields an independent, growable list. A null array throws here.
        this.orders = new ArrayList<>(Arrays.asList(orders));
    }

    public List<Order> getOrders() {
        return orders;
    }

    /**
     * Returns the first order with a matching id, so if ids are duplicated the earlier one wins.
     */
    public Order getOrder(long orderId) {
        for (Order order : orders) {
            if (order.getOrderId() == orderId) {
                return order;
            }
        }
        return null;
    }

    /**
     * Results follow the cached order and ticket sequence, not the order of ticketIds, and a
     * repeated id does not add a ticket twice. The cost is tickets times ids, since contains scans
     * the id list.
     */
    public List<Ticket> getTickets(ArrayList<Long> ticketIds) {
        List<Ticket> tickets = new ArrayList<>();
        for (Order order : orders) {
            for (Ticket ticket : order.getTickets()) {
                if (ticketIds.contains(ticket.getTicketId())) {
                    tickets.add(ticket);
                }
            }
        }
        return tickets;
    }

    public void saveListingData(List<TicketListing> listings) {
        this.listings = new ArrayList<>(listings);
    }

    /**
     * Returns matches in cache order; ids with no cached listing are simply skipped.
     */
    public List<TicketListing> getListings(List<Long> listingIds) {
        List<TicketListing> found = new ArrayList<>();
        for (TicketListing listing : listings) {
            if (listingIds.contains(listing.getListingId())) {
                found.add(listing);
            }
        }
        return found;
    }

    public void saveOfferData(List<Offer> offers) {
        this.offers = new ArrayList<>(offers);
    }

    public List<Offer> getOffers() {
        return offers;
    }

    /**
     * Returns the first offer whose id equals offerId, or null.
     */
    public Offer getOffer(String offerId) {
        for (Offer offer : offers) {
            if (offer.getOfferId().equals(offerId)) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Assigns fresh lists instead of clearing the old ones, so lists handed out earlier keep their
     * former contents.
     */
    public void clearAllData() {
        orders = new ArrayList<>();
        listings = new ArrayList<>();
        offers = new ArrayList<>();
    }
}
