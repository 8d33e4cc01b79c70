/*
 * Supplies the footer's event list from the app database. loadData runs the one query in getCursor
 * over the window from the current festival time to that time plus the look-ahead, and isDataValid
 * rechecks the held list against the moving window so the adapter reloads only when needed. The
 * base constructor calls loadData, so the list is filled before any adapter reads it.
 */
package com.bridania.master.discover.nowandnext;

import android.database.Cursor;

import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.Event;

import java.util.ArrayList;
import java.util.List;

public class FestNowAndNextFooterDataLoader extends BaseNowAndNextFooterDataLoader {

    private static final String TAG = "FestNowAndNextFooterDataLoader";

    @Override
    public Cursor getCursor(long startTime, long endTime, Database database) {
        // A row matches if it starts inside the window, ends inside it, or is still running at
        // startTime. With startTime 1000 and endTime 4600, an event from 500 to 5000 matches only
        // the third clause.
        return database.rawQuery("SELECT * FROM Events WHERE (StartTime >= " + startTime + " AND StartTime < " + endTime + ") OR (EndTime >= " + startTime + " AND EndTime < " + endTime + ") OR (EndTime >= " + startTime + " AND StartTime <= " + startTime + ") ORDER BY StartTime ASC, EventTitle ASC");
    }

    /**
     * Validates loadedEvents. At least one event must be outdated for a reload to take place.
     * Possible circumstances when event could be outdated
     * i) Event Start + Event End < now
     * ii) Event Start > upper bound
     *
     * @return False at first case of an outdated event
     */
    @Override
    public boolean isDataValid() {

        for (int i = 0; i < mEventList.size(); i++) {

            Event event = mEventList.get(i);

            // Both times are read afresh here, so the window moves with the clock. With now 1000
            // and upper bound 4600, an event from 200 to 900 or one starting at 5000 fails the
            // check; one from 800 to 1200 passes.
            if ((event.getStart() < getCurrentTime() && event.getEnd() < getCurrentTime()) || event.getStart() > getUpperBound()) {

                return false;
            }
        }

        return true;
    }

    @Override
    public List<Event> loadData() {

        try {
            Database database = DatabaseFactory.getAppDatabase();

            Cursor cursor = getCursor(getCurrentTime(), getUpperBound(), database);

            List<Event> list = new ArrayList<>();

            // Any exception while reading rows ends the scan and keeps the events added so far;
            // the cursor is closed either way.
            try {

                if (cursor.moveToFirst()) {

                    do {

                        Event event = (Event) Event.LOADER.loadModel(cursor);

                        // Rows that load as null are skipped rather than added.
                        if (event != null) {

                            list.add(event);
                        }

                    } while (cursor.moveToNext());
                }

            } catch (Exception ignored) {

            } finally {
                cursor.close();
            }

            return list;
        } catch (IllegalStateException e) {
            // An IllegalStateException while getting the database or the cursor yields an empty
            // list for the caller.
            return new ArrayList<>();
        }
    }
}
