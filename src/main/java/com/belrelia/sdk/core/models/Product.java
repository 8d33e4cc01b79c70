/*
 * Groups one product's events and tickets, both starting as empty lists. It also holds a flag for
 * whether mobile tickets are enabled and the message that goes with that flag.
 */
package com.belrelia.sdk.core.models;

import java.util.ArrayList;
import java.util.List;

public class Product {

    private List<Event> events = new ArrayList<>();
    private List<Ticket> tickets = new ArrayList<>();
    /**
     * A primitive boolean, so it reads false when never set.
     */
    private boolean mobileTicketsEnabled;
    private String mobileTicketsEnabledMessage;

    public List<Event> getEvents() {
        return events;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    public boolean getMobileTicketsEnabled() {
        return mobileTicketsEnabled;
    }

    public String getMobileTicketsEnabledMessage() {
        return mobileTicketsEnabledMessage;
    }
}
