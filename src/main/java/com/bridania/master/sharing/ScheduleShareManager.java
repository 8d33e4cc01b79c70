package com.bridania.master.sharing;

import android.database.Cursor;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.preferences.PreferencesFactory;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sharing the user's schedule (the scheduled event ids) with Facebook friends through the
 * sharing backend.
 */
public class ScheduleShareManager {

    private static final String CLASS_NAME = "SharedSchedule";
    private static final String EVENT_IDS = "event_ids";
    private static final String SP_SHARING_SCHEDULE = "SP_SHARING_SCHEDULE";
    /**
     * Built eagerly; only retrieveSchedule needs the instance, and everything else is static.
     */
    private static final ScheduleShareManager INSTANCE = new ScheduleShareManager();

    private ScheduleShareManager() {
    }

    public static ScheduleShareManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSharingScheduleAvailable() {
        return SharedRows.isBackendSet();
    }

    /**
     * The user's choice.
     */
    public static boolean isSharingSchedule() {
        return PreferencesFactory.getActiveSocialPreferences().getBoolean(SP_SHARING_SCHEDULE, false);
    }

    /**
     * Keeps the choice; on shares the events in the user's schedule, off removes them.
     */
    public static void setSharingSchedule(boolean sharing) {
        PreferencesFactory.getActiveSocialPreferences().putBoolean(SP_SHARING_SCHEDULE, sharing);
        if (sharing) {
            List<Long> eventIds = new ArrayList<>();
            // Reads the same ScheduledEvents table and Flag column that ScheduledEvent writes, so
            // the ids listed are those currently scheduled.
            try (Cursor c = DatabaseFactory.getUserDatabase().rawQuery("SELECT EventId FROM ScheduledEvents WHERE Flag = 1")) {
                while (c.moveToNext()) {
                    eventIds.add(c.getLong(0));
                }
            }
            // An empty schedule is published as an empty list, not removed. The query runs on the
            // calling thread and only the save goes to the background.
            SharedRows.publish(CLASS_NAME, EVENT_IDS, eventIds);
        } else {
            SharedRows.remove(CLASS_NAME);
        }
    }

    /**
     * Blocks: the schedule the friend shares, or null.
     */
    public SharedSchedule retrieveSchedule(String friendId) {
        ParseObject row = SharedRows.find(CLASS_NAME, friendId);
        if (row == null) {
            return null;
        }
        // A row is found, so the result is not null even when its id list is empty.
        SharedSchedule schedule = new SharedSchedule();
        // The backend's numbers come back as Integer or Long, whichever fits.
        for (Number id : row.<Number>getList(EVENT_IDS)) {
            schedule.event_ids.add(id.longValue());
        }
        return schedule;
    }

    public static class SharedSchedule {
        public List<Long> event_ids = new ArrayList<>();
    }
}
