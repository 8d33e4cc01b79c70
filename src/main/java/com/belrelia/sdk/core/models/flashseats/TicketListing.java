/*
 * Model of a sale listing. Only the price per ticket and the seller notes can be changed here; the
 * id, split format, alert flag and expiration format are read-only through this class.
 */
package com.belrelia.sdk.core.models.flashseats;

/** A listing of the member's tickets for sale, as the member sets it up or the API returns it. */
public class TicketListing {

    private long listingId;
    private double pricePerTicket;
    private String sellerNotes;
    /**
     * Plain int codes whose meaning is not defined in this class; they are passed through as
     * given.
     */
    private int splitFormat;
    private boolean isAlertsForNewBidsEnabled;
    private int expirationFormat;

    public long getListingId() {
        return listingId;
    }

    public double getPricePerTicket() {
        return pricePerTicket;
    }

    public void setPricePerTicket(double pricePerTicket) {
        this.pricePerTicket = pricePerTicket;
    }

    public String getSellerNotes() {
        return sellerNotes;
    }

    public void setSellerNotes(String sellerNotes) {
        this.sellerNotes = sellerNotes;
    }

    public int getSplitFormat() {
        return splitFormat;
    }

    /**
     * Getter keeps the field's "is" prefix, giving getIsAlertsForNewBidsEnabled instead of the
     * usual isAlertsForNewBidsEnabled.
     */
    public boolean getIsAlertsForNewBidsEnabled() {
        return isAlertsForNewBidsEnabled;
    }

    public int getExpirationFormat() {
        return expirationFormat;
    }
}
