/*
 * Model of one ticket: its id, its state, the details of the person it was forwarded to, and the
 * listing it may be on. Every field except ticketId can be changed through a setter. The five
 * forwarded fields travel together as the recipient's email, names, message and the action id, and
 * nothing here keeps them consistent with one another.
 */
package com.belrelia.sdk.core.models.flashseats;

import com.belrelia.sdk.core.enums.flashseats.TicketState;

public class Ticket {

    /**
     * There is no setter, so code that only uses this class cannot change the id; it stays 0
     * unless it is set some other way.
     */
    private long ticketId;
    private TicketState state;
    private String forwardedEmail;
    private String forwardedFirstName;
    private String forwardedLastName;
    private String forwardedMessage;
    private String forwardedActionId;
    /**
     * Boxed Long, so unlike the primitive ticketId it can be null, which is its value until it is
     * set.
     */
    private Long listingId;

    public long getTicketId() {
        return ticketId;
    }

    public TicketState getState() {
        return state;
    }

    public void setState(TicketState state) {
        this.state = state;
    }

    public String getForwardedEmail() {
        return forwardedEmail;
    }

    public void setForwardedEmail(String forwardedEmail) {
        this.forwardedEmail = forwardedEmail;
    }

    public String getForwardedFirstName() {
        return forwardedFirstName;
    }

    public void setForwardedFirstName(String forwardedFirstName) {
        this.forwardedFirstName = forwardedFirstName;
    }

    public String getForwardedLastName() {
        return forwardedLastName;
    }

    public void setForwardedLastName(String forwardedLastName) {
        this.forwardedLastName = forwardedLastName;
    }

    public String getForwardedMessage() {
        return forwardedMessage;
    }

    public void setForwardedMessage(String forwardedMessage) {
        this.forwardedMessage = forwardedMessage;
    }

    /** The id of the transfer that forwarded this ticket. */
    public String getForwardedActionId() {
        return forwardedActionId;
    }

    public void setForwardedActionId(String forwardedActionId) {
        this.forwardedActionId = forwardedActionId;
    }

    public Long getListingId() {
        return listingId;
    }

    public void setListingId(Long listingId) {
        this.listingId = listingId;
    }
}
