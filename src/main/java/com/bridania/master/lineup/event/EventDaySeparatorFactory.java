/*
 * Labels each schedule day once in a list of events sorted by start.
 */
package com.bridania.master.lineup.event;

import android.content.Context;

import com.bridania.master.adapter.SeparatorAdapter;
import com.bridania.master.model.Event;
import com.bridania.master.model.ScheduleDay;

/**
 * The day's name before the first event of each schedule day.
 */
public class EventDaySeparatorFactory implements SeparatorAdapter.LabelFactory<Event> {

    public EventDaySeparatorFactory(Context context) {
    }

    @Override
    public String getLabel(Event previous, Event current) {
        ScheduleDay day = ScheduleDay.getDay(current.getStart());
        // A label appears when there is no previous event, or when the previous one started before
        // the current event's day began; later events on the same day get null.
        return previous == null || previous.getStart() < day.getStart() ? day.getName() : null;
    }
}
