package com.belrelia.sdk.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrelia.sdk.core.Settings;
import com.belrelia.sdk.core.analytics.AnalyticsManager;
import com.belrelia.sdk.core.models.Event;
import com.belrelia.sdk.core.models.Order;
import com.belrelia.sdk.core.models.Product;
import com.belrelia.sdk.ui.R;
import com.belrelia.sdk.ui.activities.EventTicketsActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter that is doing the binding between the data and its view.
 * Feel free to add any action that has to be executed when you click on a row.
 */
public class MyEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ////////// Constants /////////////////////
    //////////////////////////////////////////
    private static final int HEADER_VIEW = 1;
    /**
     * These codes must match the types stored in EventAdapterItem by getAdapterItemList;
     * onCreateViewHolder treats any code other than header or footer as an event row.
     */
    private static final int FOOTER_VIEW = 2;
    private static final int EVENT_VIEW = 3;


    ////////// Members ///////////////////////
    //////////////////////////////////////////
    private final Context context;
    /**
     * Items carry their own view type, so the header and footer are ordinary list entries and
     * positions index this list directly.
     */
    private List<EventAdapterItem> adapterItemList;
    private boolean showFooterView = false;
    private boolean showHeaderView = false;


    ////////// Methods ///////////////////////
    //////////////////////////////////////////

    /**
     * Default constructor
     *
     * @param context - the context received from the parent view
     * @param values  - the data that needs to be displayed
     */
    public MyEventsAdapter(Context context, List<EventAdapterItem> values) {
        this.context = context;
        this.adapterItemList = values;
    }

    /**
     * Creates a view holder to be displayed
     *
     * @param viewGroup - the parent view of the new view
     * @param viewType  - the type of the view
     * @return - the view holder created
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;
        if (viewType == HEADER_VIEW) {
            // The header reuses the linked account footer layout and expects it to contain
            // txtNotes.
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.linked_account_footer, null);
            return new CustomHeaderViewHolder(itemView);
        } else if (viewType == FOOTER_VIEW) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_loading, null);
            return new CustomFooterViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_row, null);
            return new CustomViewHolder(itemView);
        }
    }

    /**
     * Sets the data that need to be displayed for a specific instance
     *
     * @param holder   - the holder that needs to be filled
     * @param position - the position of the information
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CustomHeaderViewHolder) {
            CustomHeaderViewHolder viewHolder = (CustomHeaderViewHolder) holder;
            // A header item's content must be a String, the refreshing message added by
            // getAdapterItemList.
            viewHolder.txtNotes.setText((String) adapterItemList.get(position).getContent());
        } else if (holder instanceof CustomViewHolder) {
            final CustomViewHolder viewHolder = (CustomViewHolder) holder;
            //get the first event, in order
            Order item = (Order) adapterItemList.get(position).getContent();
            Product product = item.getProducts().get(0);
            List<Event> events = product.getEvents();
            Event event = null;
            // getAdapterItemList keeps only orders whose first product has a non-null first event,
            // so event is set for every list it builds.
            if (events.size() > 0) {
                event = events.get(0);
            }
            viewHolder.title.setText(event.getTitle());
            viewHolder.venueName.setText(event.getVenue().getVenueTitle());

            // With no image URL the default poster is shown and the spinner hidden; otherwise the
            // spinner stays until Picasso succeeds or fails.
            if (event.getImageUrl() != null && event.getImageUrl().length() > 0) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(event.getImageUrl())
                        .into(viewHolder.eventPoster, new Callback.EmptyCallback() {
                            @Override
                            public void onSuccess() {
                                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError() {
                                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
            } else {
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                viewHolder.eventPoster.setImageResource(R.drawable.axs_default);
            }

            // "starting" is shown only when the event has additional dates.
            if (event.getAdditionalDates().size() > 0) {
                viewHolder.starting.setVisibility(View.VISIBLE);
            } else {
                viewHolder.starting.setVisibility(View.GONE);
            }
            Date d = event.getEventStartDate();

            // Every date part is formatted in the venue's time zone, so the day and time match the
            // venue's local calendar, not the device's.
            if (d != null) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("LLL");
                    TimeZone localTimeZne = TimeZone.getTimeZone(event.getVenue().getTimezoneName());
                    format.setTimeZone(localTimeZne);
                    viewHolder.month.setText(format.format(d).toUpperCase());

                    SimpleDateFormat formatDay = new SimpleDateFormat("d");
                    localTimeZne = TimeZone.getTimeZone(event.getVenue().getTimezoneName());
                    formatDay.setTimeZone(localTimeZne);
                    viewHolder.day.setText(formatDay.format(d));

                    SimpleDateFormat formatWeekday = new SimpleDateFormat("EEE");
                    localTimeZne = TimeZone.getTimeZone(event.getVenue().getTimezoneName());
                    formatWeekday.setTimeZone(localTimeZne);
                    viewHolder.weekday.setText(formatWeekday.format(d).toUpperCase());

                    SimpleDateFormat formatTime = new SimpleDateFormat("h:mm a");
                    localTimeZne = TimeZone.getTimeZone(event.getVenue().getTimezoneName());
                    formatTime.setTimeZone(localTimeZne);

                    // The time zone name follows the time, e.g. "7:30 PM" followed by the zone's
                    // display name.
                    String timeText = formatTime.format(d) + " " + formatTime.getTimeZone().getDisplayName();
                    viewHolder.eventTime.setText(timeText);

                } catch (Exception e) {
                    // formatting failures clear the date fields, so a recycled row keeps no old
                    // date
                    viewHolder.day.setText("");
                    viewHolder.month.setText("");
                    viewHolder.weekday.setText("");
                    viewHolder.eventTime.setText("");
                }
            } else {
                // With no start date the day reads "TBD" and the other date fields are cleared, so
                // a recycled row keeps no old date.
                viewHolder.day.setText("TBD");
                viewHolder.month.setText("");
                viewHolder.weekday.setText("");
                viewHolder.eventTime.setText("");
            }

            // The count shown is the number of tickets in the first product.
            viewHolder.ticketCount.setText(Integer.toString(product.getTickets().size()));
        }
    }

    /**
     * Set <code>adapterItemList</code> and notify the view.
     * @param adapterItemList - list to be set.
     */
    public void setAdapterItemList(ArrayList<EventAdapterItem> adapterItemList) {
        this.adapterItemList = adapterItemList;
        notifyDataSetChanged();
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return - The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return adapterItemList.size();
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling.
     *
     * @param position - position to query
     * @return - integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        // The type comes from the item itself, so positions line up only when header, events and
        // footer are in the order getAdapterItemList builds.
        return adapterItemList.get(position).getType();
    }


    /**
     * Set <code>adapterItemList</code> and notify the view.
     * @param adapterItemList - list to be set.
     */
    public void setAdapterItemList(List<EventAdapterItem> adapterItemList) {
        this.adapterItemList = adapterItemList;
        notifyDataSetChanged();
    }

    /**
     * Get the list with the order adapter items, including additional items.
     *
     * @param orderList            - the list of order used for creating the adapter items.
     * @param showRefreshing       - true if the Created {@link EventAdapterItem} should as well display a
     *                             refreshing look.
     * @param showFooterView        - true if the Created {@link EventAdapterItem} should as well show a
     *                             footer view.
     * @return - the value of the list of adapter items.
     */
    public static List<EventAdapterItem> getAdapterItemList(List<Order> orderList, boolean showRefreshing, boolean showFooterView) {
        // Order of items: optional refreshing header, then events, then optional loading footer.
        // An empty orderList with both flags off gives an empty list.
        List<EventAdapterItem> adapterItemList = new ArrayList<>();
        // Resources come from the SDK-wide Settings context, since this method is static and has
        // no adapter context.
        Context context = Settings.getInstance().getContext();
        if (showRefreshing) {
            adapterItemList.add(new EventAdapterItem(HEADER_VIEW, context.getResources().getString(R.string.title_refreshing_list)));
        }
        for (Order order : orderList) {
            // Every order needs at least one product, since get(0) is called with no check.
            List<Event> events = order.getProducts().get(0).getEvents();
            // Orders with no first event are dropped here, so onBindViewHolder never meets them.
            if (events.size() > 0 && events.get(0) != null) {
                adapterItemList.add(new EventAdapterItem(EVENT_VIEW, order));
            }
        }
        if (showFooterView) {
            // The footer's content is an empty string and is never read; only its type matters.
            adapterItemList.add(new EventAdapterItem(FOOTER_VIEW, ""));
        }
        return adapterItemList;
    }

    /**
     * Holder class that holds the contain from a row
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView eventPoster;
        TextView ticketCount;
        TextView starting;
        TextView month;
        TextView day;
        TextView weekday;
        TextView title;
        TextView venueName;
        TextView eventTime;
        ProgressBar progressBar;

        /**
         * Default constructor
         *
         * @param view - the view associated with the row
         */
        public CustomViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            this.eventPoster = (ImageView) view.findViewById(R.id.eventPoster);
            this.ticketCount = (TextView) view.findViewById(R.id.ticket_count);
            this.starting = (TextView) view.findViewById(R.id.starting);
            this.month = (TextView) view.findViewById(R.id.month);
            this.day = (TextView) view.findViewById(R.id.day);
            this.weekday = (TextView) view.findViewById(R.id.weekday);
            this.title = (TextView) view.findViewById(R.id.title);
            this.venueName = (TextView) view.findViewById(R.id.venue_name);
            this.eventTime = (TextView) view.findViewById(R.id.event_time);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        }

        /**
         * Action executed when tap row from recycler view
         *
         * @param view - the view clicked
         */
        @Override
        public void onClick(View view) {
            AnalyticsManager.getInstance().trackAction("my events page", "tapped", "event_tickets");
            int adapterPosition = getAdapterPosition();
            // While the list is being changed the row has no position and the tap is ignored.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            EventAdapterItem adapterItem = adapterItemList.get(adapterPosition);
            // The type check keeps taps on header or footer items from being cast to Order.
            if (adapterItem != null && adapterItem.getType() == EVENT_VIEW) {
                Order order = (Order) adapterItem.getContent();
                Product product = order.getProducts().get(0);
                // Tickets open only when mobile tickets are enabled; otherwise the product's own
                // message is shown in a dialog that can only be closed with OK.
                if (product.getMobileTicketsEnabled()) {
                    Intent intent = new Intent(MyEventsAdapter.this.context, EventTicketsActivity.class);
                    intent.putExtra("selectedOrder", order.getOrderId());
                    MyEventsAdapter.this.context.startActivity(intent);
                } else {
                    new AlertDialog.Builder(MyEventsAdapter.this.context)
                            .setTitle("")
                            .setMessage(product.getMobileTicketsEnabledMessage())
                            .setCancelable(false)
                            .setPositiveButton(MyEventsAdapter.this.context.getResources().getString(R.string.title_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //nothing to do ok button
                                        }
                                    })
                            .setIcon(R.drawable.axs_default)
                            .show();
                }
            }
        }
    }

    /**
     * Class to contain the header view.
     */
    public class CustomHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView txtNotes;

        /**
         * Default constructor
         *
         * @param view - the view associated with the header
         */
        public CustomHeaderViewHolder(View view) {
            super(view);
            this.txtNotes = (TextView) view.findViewById(R.id.txtNotes);
        }
    }

    /**
     * Class to contain the footer view.
     */
    public class CustomFooterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Default constructor
         *
         * @param view - the view associated with the footer
         */
        public CustomFooterViewHolder(View view) {
            super(view);
        }
    }
}
