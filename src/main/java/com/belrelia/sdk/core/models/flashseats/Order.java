/*
 * Holds an order's id, event and tickets, with helpers that filter the tickets by TicketState into
 * new lists.
 */
package com.belrelia.sdk.core.models.flashseats;

import com.belrelia.sdk.core.enums.flashseats.TicketState;

import java.util.ArrayList;
import java.util.List;

/** An order of one event's tickets. */
public class Order implements Cloneable {

    private long orderId;
    private Event event;
    private List<Ticket> tickets = new ArrayList<>();

    public long getOrderId() {
        return orderId;
    }

    public Event getEvent() {
        return event;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show in this order.
     */
    public void setTickets(List<Ticket> tickets) {
        this.tickets = tickets;
    }

    public List<Ticket> availableTickets() {
        return ticketsIn(TicketState.Available);
    }

    public List<Ticket> listedTickets() {
        return ticketsIn(TicketState.Listed);
    }

    public List<Ticket> transferredTickets() {
        return ticketsIn(TicketState.Forwarded);
    }

    /**
     * Each call builds a new list in ticket order, comparing enum values by identity; it is empty
     * when no ticket is in the state.
     */
    private List<Ticket> ticketsIn(TicketState state) {
        List<Ticket> found = new ArrayList<>();
        for (Ticket ticket : tickets) {
            if (ticket.getState() == state) {
                found.add(ticket);
            }
        }
        return found;
    }

    @Override
    public Object clone() {
        try {
            // The copy is shallow: the clone shares the tickets list and the event with the
            // original, so adding or removing tickets through either one affects both unless
            // setTickets gives the clone its own list.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this path cannot be reached; the AssertionError
            // marks that.
            throw new AssertionError(e);
        }
    }
}
