package com.bridania.master.lineup.event;

import android.content.Context;

import com.bridania.master.adapter.SeparatorAdapter;
import com.bridania.master.model.Event;
import com.bridania.master.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The start time before each event that starts at a new time.
 */
public class EventTimeSeparatorFactory implements SeparatorAdapter.LabelFactory<Event> {

    public EventTimeSeparatorFactory(Context context) {
    }

    @Override
    public String getLabel(Event previous, Event current) {
        // Compares exact starts, so two starts in the same minute get two labels with the same
        // text.
        return previous == null || previous.getStart() != current.getStart() ? getTime(current.getStart()) : null;
    }

    /**
     * The festival clock's hour and minute of a festival time (see ScheduleDay).
     */
    public static String getTime(long festivalTime) {
        // A new format on each call, since SimpleDateFormat is not thread-safe to share.
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.getDefault());
        format.setTimeZone(TimeUtils.SERVER_TIMEZONE);
        // Seconds to milliseconds, on a long so it can't overflow.
        return format.format(new Date(festivalTime * 1000));
    }
}
