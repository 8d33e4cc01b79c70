/*
 * Holds one lineup event as read from the Events table. LOADER declares the typed columns and
 * drops the per-user flag from its parser map, and loadModel copies the columns into a new Event.
 * The all-users count is kept in scheduled, but the user's own flag is never copied into the
 * model: Artist.isScheduled and similar code read it straight from the table. Stage, artist and
 * event type are held only as ids, and ModelQueries turns them into names and colours.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

/**
 * A lineup event from the package's Events section. Times are unix seconds of festival time, the
 * clock of TimeUtils.getCurrentUserTimeAsFestivalTime.
 */
public class Event extends Model {

    public static final String KEY_TABLE_NAME = "Events";
    public static final String KEY_EVENT_ID = "EventId";
    public static final String KEY_EVENT_TITLE = "EventTitle";
    /** How many users scheduled the event. */
    public static final String KEY_SCHEDULED = "Scheduled";
    /** 1 when this user scheduled the event. */
    public static final String KEY_IS_SCHEDULED = "IsScheduled";
    public static final String KEY_START_TIME = "StartTime";
    public static final String KEY_END_TIME = "EndTime";
    public static final String KEY_STAGE_ID = "StageId";
    public static final String KEY_ARTIST_ID = "ArtistId";
    public static final String KEY_EVENT_TYPE_ID = "EventTypeId";
    public static final String KEY_REGISTRATION_URL = "RegistrationUrl";
    public static final String KEY_TICKETING_URL = "TicketingUrl";
    public static final String KEY_TICKET_STATUS = "TicketStatus";
    public static final String KEY_TICKETS_AVAILABLE = "TicketsAvailable";
    public static final String KEY_IS_PAID_EVENT = "IsPaidEvent";

    /**
     * IsScheduled stays in the column list, so the table still has that column even though the
     * initializer below removes its parser entry.
     */
    public static final ModelLoader LOADER = new TableLoader(KEY_TABLE_NAME, ModelType.EVENT,
            KEY_EVENT_ID + " INTEGER", KEY_EVENT_TITLE + " TEXT", KEY_SCHEDULED + " INTEGER",
            KEY_IS_SCHEDULED + " INTEGER", KEY_START_TIME + " INTEGER", KEY_END_TIME + " INTEGER",
            KEY_STAGE_ID + " INTEGER", KEY_ARTIST_ID + " INTEGER", KEY_EVENT_TYPE_ID + " INTEGER",
            KEY_REGISTRATION_URL + " TEXT", KEY_TICKETING_URL + " TEXT", KEY_TICKET_STATUS + " TEXT",
            KEY_TICKETS_AVAILABLE + " INTEGER", KEY_IS_PAID_EVENT + " BOOLEAN") {
        {
            // The user's own flag: a package update leaves it as it is.
            mParserMap.remove(KEY_IS_SCHEDULED);
        }

        @Override
        public Model loadModel(Cursor cursor) {
            // IsScheduled is not read here, so an Event never carries the user's own choice.
            // Callers must query the table for it.
            Event event = new Event();
            event.eventId = readLong(cursor, KEY_EVENT_ID);
            event.title = readString(cursor, KEY_EVENT_TITLE);
            event.scheduled = readLong(cursor, KEY_SCHEDULED);
            event.start = readLong(cursor, KEY_START_TIME);
            event.end = readLong(cursor, KEY_END_TIME);
            event.stageId = readLong(cursor, KEY_STAGE_ID);
            event.artistId = readLong(cursor, KEY_ARTIST_ID);
            event.eventTypeId = readLong(cursor, KEY_EVENT_TYPE_ID);
            event.registrationUrl = readString(cursor, KEY_REGISTRATION_URL);
            event.ticketingUrl = readString(cursor, KEY_TICKETING_URL);
            event.ticketStatus = readString(cursor, KEY_TICKET_STATUS);
            event.ticketsAvailable = readLong(cursor, KEY_TICKETS_AVAILABLE);
            // readBoolean pairs with the BOOLEAN type declared for IsPaidEvent. Every other number
            // column is read with readLong.
            event.paidEvent = readBoolean(cursor, KEY_IS_PAID_EVENT);
            return event;
        }
    };

    private long eventId;
    private String title;
    /**
     * Count of users who scheduled the event, from the Scheduled column, not whether this user
     * did.
     */
    private long scheduled;
    private long start;
    private long end;
    private long stageId;
    private long artistId;
    private long eventTypeId;
    private String registrationUrl;
    private String ticketingUrl;
    private String ticketStatus;
    private long ticketsAvailable;
    private boolean paidEvent;

    @Override
    public long getId() {
        return eventId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.EVENT;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Seconds, not milliseconds. Use getStartMillis wherever a millisecond time is needed.
     */
    public long getStart() {
        return start;
    }

    /**
     * Seconds as well. No millisecond form is offered for the end, so multiply by 1000 when
     * comparing it with getStartMillis.
     */
    public long getEnd() {
        return end;
    }

    /**
     * Converts stored seconds to milliseconds, the unit of Java and Android time APIs. For
     * example, a start of 90 gives 90000. The product is a long, so it stays exact for any start
     * below about 9.2e15 seconds.
     */
    public long getStartMillis() {
        return start * 1000;
    }

    public long getStageId() {
        return stageId;
    }

    public long getArtistId() {
        return artistId;
    }

    public long getEventTypeId() {
        return eventTypeId;
    }

    /**
     * The package's schedule count, over all users.
     */
    public long scheduled() {
        return scheduled;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public String getTicketingUrl() {
        return ticketingUrl;
    }

    public String getTicketStatus() {
        return ticketStatus;
    }

    public long getTicketsAvailable() {
        return ticketsAvailable;
    }

    public boolean isPaidEvent() {
        return paidEvent;
    }
}
