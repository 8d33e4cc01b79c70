package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A festival day that has events, from midnight to the next midnight. Event times are festival
 * time, which reads as the festival's clock in TimeUtils.SERVER_TIMEZONE, so days are cut there.
 */
public class ScheduleDay {

    private final String name;
    private final long start;
    private final long end;

    private ScheduleDay(String name, long start, long end) {
        this.name = name;
        this.start = start;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    /** Midnight, in unix seconds. */
    public long getStart() {
        return start;
    }

    /** The next midnight, in unix seconds. */
    public long getEnd() {
        return end;
    }

    /**
     * The day that holds the time, in unix seconds.
     */
    public static ScheduleDay getDay(long time) {
        Calendar calendar = Calendar.getInstance(TimeUtils.SERVER_TIMEZONE, Locale.getDefault());
        // Unix seconds are turned into milliseconds. They are turned back by dividing by 1000.
        calendar.setTimeInMillis(time * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis() / 1000;
        // The name is formatted in the same zone as the start, so it names that day.
        SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        format.setTimeZone(TimeUtils.SERVER_TIMEZONE);
        String name = format.format(calendar.getTime());
        // This adds one calendar day, not 86400 seconds, so a 23- or 25-hour day still ends at the
        // next midnight.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return new ScheduleDay(name, start, calendar.getTimeInMillis() / 1000);
    }

    public static List<ScheduleDay> getDaysWithEvents() {
        return getDays("");
    }

    /**
     * Days with an event of one of the types, a "1,2,3" list.
     */
    public static List<ScheduleDay> getDaysWithEventsWithEventTypes(String ids) {
        // The ids are bound as args to the placeholders that ModelQueries.in adds.
        return getDays(" WHERE " + Event.KEY_EVENT_TYPE_ID + ModelQueries.in(ids), ModelQueries.withIds(ids));
    }

    /**
     * Days with an event of a type not in the list.
     */
    public static List<ScheduleDay> getDaysWithEventsNotWithEventTypes(String ids) {
        return getDays(" WHERE " + Event.KEY_EVENT_TYPE_ID + " NOT" + ModelQueries.in(ids), ModelQueries.withIds(ids));
    }

    private static List<ScheduleDay> getDays(String where, String... args) {
        List<ScheduleDay> days = new ArrayList<>();
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT " + Event.KEY_START_TIME + " FROM "
                + Event.KEY_TABLE_NAME + where + " ORDER BY " + Event.KEY_START_TIME, args)) {
            while (c.moveToNext()) {
                // Start times come sorted, so a new day starts only once a time reaches the last
                // day's end. Times 10:00 and 14:00 on one day give one day, and 09:00 the next
                // morning gives a second. Days without events are left out, and no events gives an
                // empty list.
                if (days.isEmpty() || c.getLong(0) >= days.get(days.size() - 1).end) {
                    days.add(getDay(c.getLong(0)));
                }
            }
        }
        return days;
    }
}
