package com.belrelia.sdk.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrelia.sdk.core.enums.BarcodeStatus;
import com.belrelia.sdk.core.models.Ticket;
import com.belrelia.sdk.ui.R;

import java.util.ArrayList;

/**
 * Adapter to fill the data in the list view.
 */
public class TicketSharingAdapter extends RecyclerView.Adapter<TicketSharingAdapter.CustomViewHolder> {
    ////////// Members ///////////////////////
    //////////////////////////////////////////
    private final ArrayList<Ticket> tickets;
    /**
     * Tickets chosen for sharing, in tap order; only tickets that pass isTicketSendable are added.
     */
    private ArrayList<Ticket> selectedTickets = new ArrayList<>();
    private final Context context;

    ////////// Methods ///////////////////////
    //////////////////////////////////////////

    /**
     * Constructor that receives the current viewContext and a list of ticket items.
     *
     * @param context - the current context
     * @param tickets - the list of ticket items
     */
    public TicketSharingAdapter(Context context, ArrayList<Ticket> tickets) {
        this.tickets = tickets;
        this.context = context;
    }

    @Override
    public TicketSharingAdapter.CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.share_ticket_row, viewGroup, false);
        return new TicketSharingAdapter.CustomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TicketSharingAdapter.CustomViewHolder holder, int position) {
        final Ticket currentTikcet = this.tickets.get(position);
        int barcodeStatusId = currentTikcet.getBarcodeStatusId();
        // The empty checkbox is the default, and the row layout is reset to hidden, so recycled
        // rows do not keep another ticket's state.
        int resourceId = R.drawable.ic_empty_checkbox_blue;
        holder.sentToLayout.setVisibility(View.GONE);

        // Statuses are compared by enum ordinal, so the ids sent by the server must follow the
        // order of the BarcodeStatus constants.
        if (barcodeStatusId == BarcodeStatus.Received.ordinal()) {
            resourceId = R.drawable.ic_ticket_received;
        } else if (barcodeStatusId == BarcodeStatus.Forwarded.ordinal()) {
            resourceId = R.drawable.ic_ticket_pending;
            holder.sentToLayout.setVisibility(View.VISIBLE);
            // note_ticket_sent_to takes three arguments: first name, last name, email.
            holder.sentTo.setText(String.format(context.getResources().getString(R.string.note_ticket_sent_to),
                currentTikcet.getBarcodeForwardedFirstName(),
                currentTikcet.getBarcodeForwardedLastName(),
                currentTikcet.getBarcodeForwardedEmail()));
        }

        // A ticket already in selectedTickets is drawn with the checked box, so a rebound row
        // shows it as picked.
        if (selectedTickets.contains(currentTikcet)) {
            resourceId = R.drawable.ic_checkbox_blue;
        }
        holder.ticket_selection.setImageResource(resourceId);

        holder.section.setText(currentTikcet.getSeatSection());
        holder.row.setText(currentTikcet.getSeatRow());
        holder.seat.setText(currentTikcet.getSeatNumber());
        holder.status.setText(currentTikcet.getBarcodeStatus());

        // The checkbox icon and the whole row both toggle selection through
        // selectTicketForSharing.
        holder.ticket_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTicketForSharing(holder, currentTikcet);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.tickets != null ? this.tickets.size() : 0;
    }

    /**
     * Gets the selected tickets.
     *
     * @return - the selected tickets.
     */
    public ArrayList<Ticket> getSelectedTickets() {
        return selectedTickets;
    }

    /**
     * Verifies if a ticket is sendable or not.
     *
     * @param ticket - the ticket for verification.
     * @return - true if the ticket some conditions, false otherwise.
     */
    private boolean isTicketSendable(Ticket ticket) {
        int barcodeStatusId = ticket.getBarcodeStatusId();
        // A ticket can be sent only when forwarding is allowed, its status is Available, it has no
        // original customer name and it has a fulfillment id.
        return ticket.getForwardAllowed() && barcodeStatusId == BarcodeStatus.Available.ordinal() && ticket.getBarcodeOriginalCustomerName() == null && ticket.getFulfillmentId() != null;
    }

    /**
     * Verifies if a ticket has been forwared.
     *
     * @param ticket - the ticket for verification.
     * @return - true if the ticket has been forwarded or recieved, false otherwise.
     */
    private boolean wasTicketForwarded(Ticket ticket) {
        int barcodeStatusId = ticket.getBarcodeStatusId();
        // Forwarded and Received tickets count as already shared; tapping them skips the alert but
        // never selects them.
        return barcodeStatusId == BarcodeStatus.Forwarded.ordinal() || barcodeStatusId == BarcodeStatus.Received.ordinal();
    }

    /**
     * Selects a ticket to be sent to other users.
     *
     * @param holder - the holder used for displaying the information.
     * @param ticket - the ticket to be sent.
     */
    private void selectTicketForSharing(CustomViewHolder holder, Ticket ticket) {
        // The alert shows only for tickets that can neither be sent nor count as forwarded;
        // forwarded ones fall through and can at most be removed from the selection.
        if (!isTicketSendable(ticket) && !wasTicketForwarded(ticket)) {
            new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(context.getResources().getString(R.string.title_can_not_forward_message_alert))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.title_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing to do ok button
                        }
                    })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
            return;
        }
        // A second tap on a selected ticket removes it; contains and indexOf use Ticket's equals.
        if (selectedTickets.contains(ticket)) {
            int ticketIndex = selectedTickets.indexOf(ticket);
            selectedTickets.remove(ticketIndex);
            holder.ticket_selection.setImageResource(R.drawable.ic_empty_checkbox_blue);
        } else {
            // New selections are limited to sendable tickets, so forwarded tickets never enter the
            // list.
            if (isTicketSendable(ticket)) {
                selectedTickets.add(ticket);
                holder.ticket_selection.setImageResource(R.drawable.ic_checkbox_blue);
            }
        }
    }

    /**
     * Class that creates the view holdder.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout parentLayout;
        LinearLayout sentToLayout;
        ImageView ticket_selection;
        TextView section;
        TextView row;
        TextView seat;
        TextView status;
        TextView sentTo;

        /**
         * Constructor that finds the view components.
         *
         * @param view - the view that needs to be filled with data.
         */
        public CustomViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            this.sentToLayout = (LinearLayout) view.findViewById(R.id.share_ticket_sent_to);
            this.ticket_selection = (ImageView) view.findViewById(R.id.ticket_selection);
            this.section = (TextView) view.findViewById(R.id.section);
            this.row = (TextView) view.findViewById(R.id.row);
            this.seat = (TextView) view.findViewById(R.id.seat);
            this.status = (TextView) view.findViewById(R.id.status);
            this.sentTo = (TextView) view.findViewById(R.id.share_ticket_sent_to_text);
        }

        /**
         * Triggered on selecting ticket from list.
         * Changes drawable on selected view row.
         * @param view - the clicked row
         */
        @Override
        public void onClick(View view) {
            // The position is read at tap time, so the ticket matches the row as it is now bound.
            int adapterPosition = getAdapterPosition();
            Ticket ticket = TicketSharingAdapter.this.tickets.get(adapterPosition);
            selectTicketForSharing(this, ticket);
        }
    }
}
