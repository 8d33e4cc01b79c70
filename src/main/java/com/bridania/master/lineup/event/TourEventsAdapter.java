/*
 * Reuses EventsAdapter's row binding for tour dates and replaces its tap handling with a listener
 * that gets the event's day and id.
 */
package com.bridania.master.lineup.event;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bridania.master.model.Event;
import com.bridania.master.model.ScheduleDay;

/**
 * Tour dates: one row per event, in order, with its date, title and stage.
 */
public class TourEventsAdapter extends EventsAdapter {

    public interface OnEventClickListener {
        void onEventItemClicked(long dayId, long eventId);
    }

    /**
     * Called without a null check, so the constructor needs a listener that is not null.
     */
    private final OnEventClickListener listener;

    public TourEventsAdapter(Context context, EventsDataSet dataSet, OnEventClickListener listener) {
        super(dataSet);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Event event = getItem(position);
        final ScheduleDay day = ScheduleDay.getDay(event.getStart());
        // The detail line reads "<day name> · <stage name>".
        View row = bindRow(event, day.getName() + " · " + getStageName(event), convertView, parent);
        // The day's id is its start.
        row.setOnClickListener(v -> listener.onEventItemClicked(day.getStart(), event.getId()));
        return row;
    }
}
