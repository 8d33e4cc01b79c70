/*
 * Holds one ticket's data through getters: barcode status as an id and as text, seat section, row
 * and number, the forwarding recipient's names and email, and whether forwarding is allowed. It
 * also carries the original customer's name and a fulfillment id.
 */
package com.belrelia.sdk.core.models;

public class Ticket {

    /**
     * A primitive int, so it reads 0 when no status id was set.
     */
    private int barcodeStatusId;
    private String barcodeStatus;
    private String seatSection;
    private String seatRow;
    private String seatNumber;
    private String barcodeForwardedFirstName;
    private String barcodeForwardedLastName;
    private String barcodeForwardedEmail;
    /**
     * Defaults to false, so forwarding counts as not allowed unless it was set.
     */
    private boolean forwardAllowed;
    private String barcodeOriginalCustomerName;
    private String fulfillmentId;

    public int getBarcodeStatusId() {
        return barcodeStatusId;
    }

    public String getBarcodeStatus() {
        return barcodeStatus;
    }

    public String getSeatSection() {
        return seatSection;
    }

    public String getSeatRow() {
        return seatRow;
    }

    public String getSeatNumber() {
        return seatNumber;
    }

    public String getBarcodeForwardedFirstName() {
        return barcodeForwardedFirstName;
    }

    public String getBarcodeForwardedLastName() {
        return barcodeForwardedLastName;
    }

    public String getBarcodeForwardedEmail() {
        return barcodeForwardedEmail;
    }

    public boolean getForwardAllowed() {
        return forwardAllowed;
    }

    public String getBarcodeOriginalCustomerName() {
        return barcodeOriginalCustomerName;
    }

    public String getFulfillmentId() {
        return fulfillmentId;
    }
}
