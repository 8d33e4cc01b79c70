package com.bridania.master.discover;

import android.database.Cursor;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.Event;
import com.bridania.master.util.TimeUtils;

/**
 * Festival-wide checks for Now & Next.
 */
public class NowAndNextUtils {

    private NowAndNextUtils() {
    }

    /**
     * Whether the festival clock is before the first event's start; false with no events.
     */
    public static boolean isCurrentTimePreFestival() {
        try (Cursor c = DatabaseFactory.getAppDatabase().rawQuery("SELECT MIN(" + Event.KEY_START_TIME + ") FROM "
                + Event.KEY_TABLE_NAME)) {
            // MIN over no rows yields one NULL row, hence the isNull check. Both times are
            // compared as festival time.
            return c.moveToFirst() && !c.isNull(0) && TimeUtils.getCurrentUserTimeAsFestivalTime() < c.getLong(0);
        }
    }
}
