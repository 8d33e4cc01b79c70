/*
 * Shows the tickets of the order whose id comes in the "selectedOrder" extra, drawn from a static
 * order list that setOrders must fill before the activity starts. Each ticket of each product of
 * the matching order goes into one list shown through TicketSharingAdapter.
 */
package com.belrelia.sdk.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.belrelia.sdk.core.models.Order;
import com.belrelia.sdk.core.models.Product;
import com.belrelia.sdk.core.models.Ticket;
import com.belrelia.sdk.ui.R;
import com.belrelia.sdk.ui.adapters.TicketSharingAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The tickets of one order ("selectedOrder", its id), where the ones to share are picked. The
 * orders are those the host listed in my events.
 */
public class EventTicketsActivity extends AppCompatActivity {

    /**
     * Static, so all instances share the same list, and it outlives any single activity.
     */
    private static List<Order> orders = new ArrayList<>();

    public static void setOrders(List<Order> orders) {
        EventTicketsActivity.orders = orders;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.belrelia_event_tickets);
        // A missing extra gives 0, which matches only an order whose id is 0.
        long orderId = getIntent().getLongExtra("selectedOrder", 0);
        ArrayList<Ticket> tickets = new ArrayList<>();
        // Every matching order is scanned, so duplicate ids put all their tickets into one list
        // and the title comes from the last match. With no match the list is empty and the title
        // is left unchanged.
        for (Order order : orders) {
            if (order.getOrderId() == orderId) {
                // Expects at least one product with at least one event; the title comes from the
                // first of each.
                setTitle(order.getProducts().get(0).getEvents().get(0).getTitle());
                for (Product product : order.getProducts()) {
                    tickets.addAll(product.getTickets());
                }
            }
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.belrelia_tickets);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new TicketSharingAdapter(this, tickets));
    }
}
