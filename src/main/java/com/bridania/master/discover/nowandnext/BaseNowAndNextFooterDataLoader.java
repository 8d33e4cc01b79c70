package com.bridania.master.discover.nowandnext;

import android.database.Cursor;

import com.bridania.master.database.Database;
import com.bridania.master.model.Event;
import com.bridania.master.util.TimeUtils;

import java.util.List;

/**
 * Holds the events shown in a now and next footer for the window from now to now plus
 * lookAheadSeconds.
 */
public abstract class BaseNowAndNextFooterDataLoader {

    private long lookAheadSeconds;
    protected List<Event> mEventList;

    public BaseNowAndNextFooterDataLoader() {
        // Defaults the look-ahead to NOW_PLAYING_INTERVAL, 3600 seconds, so the window is one
        // hour.
        this(NowAndNextListAdapter.NOW_PLAYING_INTERVAL);
    }

    public BaseNowAndNextFooterDataLoader(long lookAheadSeconds) {
        this.lookAheadSeconds = lookAheadSeconds;
        // loadData() runs from this constructor, before any subclass field initializers have run,
        // so implementations must not depend on their own instance fields.
        this.mEventList = loadData();
    }

    /**
     * Given a StartTime, EndTime, and DatabaseAdapter will retrieve a cursor. Implement DB query
     * here. DO NOT PERFORM ACTUAL QUERIES OUTSIDE THIS METHOD!
     */
    public abstract Cursor getCursor(long startTime, long endTime, Database database);

    /**
     * Performs a query with getCursor(). If at least one paramater in dataset is invalid, data
     * reloads. Invalid dataset is currently defined as
     * i) event.start < now && event.end < now (Event in past, needs reload)
     * ii) event.start > upperBound (Event too far in future, needs reload)
     */
    public abstract boolean isDataValid();

    /**
     * Executes getCursor() and returns the events found by the query
     */
    public abstract List<Event> loadData();

    protected long getCurrentTime() {
        return TimeUtils.getCurrentUserTimeAsFestivalTime();
    }

    protected long getUpperBound() {
        // With now at 10000 and the default look-ahead, the bound is 13600.
        return getCurrentTime() + lookAheadSeconds;
    }
}
