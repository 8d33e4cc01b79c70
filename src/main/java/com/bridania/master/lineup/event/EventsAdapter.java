/*
 * Adapts an EventsDataSet's event list to list rows. getView binds each row through bindRow and
 * sends a tap to the optional listener. bindRow and getStageName are also used by
 * TourEventsAdapter and TourEventDetailActivity, which give their own detail text.
 */
package com.bridania.master.lineup.event;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.Artist;
import com.bridania.master.model.Event;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.util.ImageLoader;

/**
 * Event rows: the title, the stage and the artist's image. A tap on a row goes to the listener.
 */
public class EventsAdapter extends BaseAdapter {

    public interface OnEventClickListener {
        void onEventItemClicked(long eventId, long artistId);
    }

    private final EventsDataSet dataSet;
    /**
     * May stay null, and taps are then ignored.
     */
    private OnEventClickListener listener;

    public EventsAdapter(EventsDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setOnEventClickListener(OnEventClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return dataSet.eventList.size();
    }

    @Override
    public Event getItem(int position) {
        return dataSet.eventList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are event ids.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Event event = getItem(position);
        View row = bindRow(event, getStageName(event), convertView, parent);
        // The listener field is read at tap time, so a listener set after the rows are drawn still
        // gets the taps.
        row.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEventItemClicked(event.getId(), event.getArtistId());
            }
        });
        return row;
    }

    /**
     * Makes one database query per call, and so one for each row that is bound.
     */
    static String getStageName(Event event) {
        return ModelQueries.getStageNameById(DatabaseFactory.getAppDatabase(), event.getStageId());
    }

    /**
     * An event_list_item with the event's title, the detail line under it and its artist's image.
     */
    static View bindRow(Event event, String detail, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; otherwise it inflates event_list_item without
        // attaching it to the parent.
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_item, parent, false);
        ((TextView) row.findViewById(R.id.event_list_item_name)).setText(event.getTitle());
        ((TextView) row.findViewById(R.id.event_list_item_stage)).setText(detail);
        // A failed lookup or a missing artist leaves the URL null, so the placeholder image is
        // shown.
        String imageUrl = null;
        try {
            Artist artist = (Artist) ModelCore.getCore().requestModel(Model.ModelType.ARTIST, event.getArtistId());
            imageUrl = artist == null ? null : artist.getListViewImageUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView image = (ImageView) row.findViewById(R.id.event_list_item_image);
        ImageLoader.loadImageWithPlaceholder(image.getContext(), imageUrl, image, R.drawable.list_view_default_ic);
        return row;
    }
}
