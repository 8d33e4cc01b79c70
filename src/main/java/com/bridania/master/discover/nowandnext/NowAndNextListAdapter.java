/*
 * Builds the rows of the now-and-next list. load queries events that start or end within the next
 * hour or are already running, looks up each one's artist list image, and keeps the rows in
 * nowPlayingEvents with their ids in eventIds at matching positions. getView takes row data from
 * nowPlayingEvents and the full Event from the model cache by the id at the same position, then
 * fills text, stage, counts, type color, ticket and register buttons, and click targets.
 * Preferences decide which optional parts show.
 */
package com.bridania.master.discover.nowandnext;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.adapter.LifeCycleAdapter;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.lineup.artist.ArtistDetailActivity;
import com.bridania.master.lineup.event.TourEventDetailActivity;
import com.bridania.master.model.Event;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.ImageLoader;
import com.bridania.master.util.TimeUtils;
import com.bridania.master.web.WebActivity;

import java.util.ArrayList;
import java.util.List;

public class NowAndNextListAdapter extends LifeCycleAdapter {

    /**
     * Look-ahead window in seconds: 60 * 60 = 3600, one hour. The footer data loader also uses it
     * as its default.
     */
    public static final long NOW_PLAYING_INTERVAL = 60 * 60;

    /**
     * Row data taken straight from the query columns, so title, schedule state, stage, schedule
     * count, artist and image come from here rather than from the cached Event.
     */
    public class NowPlayingEvent {
        private String title;
        private boolean scheduled;
        private long eventId;
        private long startTime;
        private long endTime;
        private int scheduleCount;
        private long stageId;
        private long artistId;
        private String imageUrl;

        public NowPlayingEvent(long eventId, String title, int scheduleCount, int isScheduled, long startTime, long endTime, long stageId, long artistId, String imageUrl) {

            // Only the value 1 counts as scheduled; 0 or any other value does not.
            this.scheduled = (isScheduled == 1);
            this.eventId = eventId;
            this.title = title;
            this.stageId = stageId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.scheduleCount = scheduleCount;
            this.artistId = artistId;
            this.imageUrl = imageUrl;
        }

        public long getId() {
            return eventId;
        }

        public void setId(long id) {
            this.eventId = id;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

    }

    /**
     * Both lists are rebuilt together by load and must keep the same length and order, because
     * getView reads the same position from each.
     */
    private ArrayList<NowPlayingEvent> nowPlayingEvents = null;

    private ArrayList<Long> eventIds = null;

    public NowAndNextListAdapter() {
        load();
    }

    public List<Long> getEvents() {
        return eventIds;
    }

    public int getCount() {
        return nowPlayingEvents.size();
    }

    public NowPlayingEvent getItem(int position) {
        return nowPlayingEvents.get(position);
    }

    /**
     * Returns the id stored in the row, which is the same value as eventIds at that position.
     */
    public long getItemId(int position) {
        return getItem(position).eventId;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView still carries the previous row's state, so each optional view
        // below is set to shown or hidden on every call.
        View rowView = (convertView == null) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_item, parent, false) : convertView;

        Context context = parent.getContext();
        final Event event;
        // If the cached Event cannot be obtained, the row is returned unfilled, still showing
        // whatever a recycled view held.
        try {
            // fetch the event model from the cache for that event ID.
            event = (Event) ModelCore.getCore().requestModel(Model.ModelType.EVENT, eventIds.get(position));
        } catch (Exception e) {
            e.printStackTrace();
            return rowView;
        }

        ImageView image = (ImageView) rowView.findViewById(R.id.event_list_item_image);
        TextView name = (TextView) rowView.findViewById(R.id.event_list_item_name);
        TextView featured = (TextView) rowView.findViewById(R.id.event_list_item_featured_image);
        TextView stage = (TextView) rowView.findViewById(R.id.event_list_item_stage);
        TextView schedule = (TextView) rowView.findViewById(R.id.event_list_item_schedules);
        TextView typeTxt = (TextView) rowView.findViewById(R.id.event_list_item_type);
        View typeColor = rowView.findViewById(R.id.event_type_side_color);
        TextView ticketStatus = (TextView) rowView.findViewById(R.id.event_list_item_ticket_status);
        ViewGroup ticket = (ViewGroup) rowView.findViewById(R.id.event_list_item_get_tickets);
        TextView buyTicket = (TextView) rowView.findViewById(R.id.event_list_item_get_tickets_txt);
        TextView ticketsRemaining = (TextView) rowView.findViewById(R.id.event_list_item_tickets_remaining);
        ViewGroup register = (ViewGroup) rowView.findViewById(R.id.event_list_item_register);

        // These start hidden; ticketStatus and ticket are set again further down from the event's
        // own data.
        featured.setVisibility(View.GONE);
        ticketStatus.setVisibility(View.GONE);
        ticket.setVisibility(View.GONE);

        final NowPlayingEvent nowPlayingEvent = nowPlayingEvents.get(position);

        final long artistId = nowPlayingEvent.artistId;
        // The row click uses the artist id from the query row and the event id from the cached
        // Event.
        final long eventId = event.getId();

        // The register button is shown only for a non-empty registration URL, and its click opens
        // that URL in WebActivity titled "Register".
        boolean showRegister = !TextUtils.isEmpty(event.getRegistrationUrl());

        register.setVisibility(showRegister ? View.VISIBLE : View.GONE);
        if (showRegister) {
            register.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(v.getContext().getApplicationContext(), WebActivity.class);
                    intent.putExtra("title_string", "Register");
                    intent.putExtra("webview_url", event.getRegistrationUrl());
                    v.getContext().startActivity(intent);
                }
            });
        }

        // list item name, colored by whether the event is scheduled
        name.setText(nowPlayingEvent.title);
        // Scheduled events get the scheduled color, all others the not-scheduled color.
        name.setTextColor(nowPlayingEvent.scheduled ? context.getResources().getColor(R.color.lineup_list_item_scheduled) : context.getResources().getColor(R.color.lineup_list_item_not_scheduled));

        ImageLoader.loadImageWithPlaceholder(image.getContext(), nowPlayingEvent.imageUrl, image, R.drawable.list_view_default_ic);
        stage.setText(ModelQueries.getStageNameById(DatabaseFactory.getAppDatabase(), nowPlayingEvent.stageId));
        // The count text is always set; only its visibility follows the preference.
        schedule.setText(nowPlayingEvent.scheduleCount + " " + "Scheduled");
        if (PreferencesFactory.getActiveAppPreferences().showScheduleCounts()) {
            schedule.setVisibility(View.VISIBLE);
        } else {
            schedule.setVisibility(View.GONE);
        }

        if (PreferencesFactory.getGlobalPreferences().isTicketsRemainingEnabled()) {

            ticketsRemaining.setVisibility(View.VISIBLE);
            ticketsRemaining.setText((int) event.getTicketsAvailable() + " seats remaining");

        } else {
            ticketsRemaining.setVisibility(View.GONE);
        }

        // event type color
        String eventTypeColor = ModelQueries.getEventTypeColor(DatabaseFactory.getAppDatabase(), event.getEventTypeId());

        // Type color is used only when the lookup returns a non-empty string and the preference
        // does not hide it. Color.parseColor accepts forms such as "#RRGGBB" and throws
        // IllegalArgumentException for text it cannot parse.
        if (eventTypeColor != null && !eventTypeColor.isEmpty() && !PreferencesFactory.getActiveAppPreferences().hideEventTypeColor()) {
            typeTxt.setVisibility(View.VISIBLE);
            typeColor.setVisibility(View.VISIBLE);
            typeTxt.setTextColor(Color.parseColor(eventTypeColor));
            typeTxt.setText(ModelQueries.getEventTypeName(DatabaseFactory.getAppDatabase(), event.getEventTypeId()));

            // The left compound drawable is mutated so its tint stays on this view and does not
            // reach other views built from the same drawable resource. The old filter is cleared,
            // then SRC_ATOP paints the drawable's visible pixels in the type color.
            Drawable d = typeTxt.getCompoundDrawables()[0];
            d.mutate().setColorFilter(null);
            d.setColorFilter(Color.parseColor(eventTypeColor), PorterDuff.Mode.SRC_ATOP);
            typeTxt.setCompoundDrawables(d, null, null, null);

            typeColor.setBackgroundColor(Color.parseColor(eventTypeColor));
        } else {
            typeTxt.setVisibility(View.GONE);
            // The side strip is INVISIBLE so it keeps its space, while the label is GONE.
            typeColor.setVisibility(View.INVISIBLE);
        }

        // tickets button
        if (event.getTicketingUrl() != null && event.getTicketingUrl().length() > 1 && PreferencesFactory.getGlobalPreferences().hasLineupListTicketBtnEnabled()) {
            // The button needs a ticketing URL longer than one character and the preference
            // enabled. Paid events get the featured background, free ones the secondary one; both
            // use the same icon.
            ticket.setVisibility(View.VISIBLE);
            if (event.isPaidEvent()){
                buyTicket.setBackgroundResource(R.drawable.featured_buy_btn);
                buyTicket.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.featured_buy_ic), null, null, null);
            } else {
                buyTicket.setBackgroundResource(R.drawable.sec_btn);
                buyTicket.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.featured_buy_ic), null, null, null);
            }
            // The URL is kept as the view's tag so the listener reads it at click time.
            ticket.setTag(event.getTicketingUrl());
            ticket.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext().getApplicationContext(), WebActivity.class);
                    intent.putExtra("webview_url", (String) v.getTag());
                    v.getContext().startActivity(intent);
                }
            });
        } else {
            ticket.setVisibility(View.GONE);
        }

        // Status text shows only when longer than one character; a one-letter status such as "A"
        // stays hidden.
        if (event.getTicketStatus() != null && event.getTicketStatus().length() > 1) {
            ticketStatus.setText(event.getTicketStatus());
            ticketStatus.setVisibility(View.VISIBLE);
        } else {
            ticketStatus.setVisibility(View.GONE);
        }

        // The row tag holds the event id as a Long.
        rowView.setTag(nowPlayingEvent.eventId);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // open the event detail page
                if (PreferencesFactory.getGlobalPreferences().getAppMode() == GlobalPreferences.AppMode.FEST_TOUR) {

                    // In FEST_TOUR mode the tour event detail screen opens; any other mode opens
                    // the artist detail screen, both with the same artist and event ids.
                    Intent intent = TourEventDetailActivity.createEventIntent(view.getContext(), artistId, eventId);
                    view.getContext().startActivity(intent);

                } else {

                    Intent intent = ArtistDetailActivity.createEventIntent(view.getContext(), artistId, eventId);
                    view.getContext().startActivity(intent);
                }
            }
        });
        return rowView;
    }

    public void load() {
        // Fresh lists make a repeated call replace the rows instead of appending to them.
        nowPlayingEvents = new ArrayList<>();
        eventIds = new ArrayList<>();

        long now = TimeUtils.getCurrentUserTimeAsFestivalTime();
        long lowerBound = now;
        long upperBound = lowerBound + NOW_PLAYING_INTERVAL;

        String query;

        Database db = DatabaseFactory.getAppDatabase();

        // Same three-clause window as the footer loader, with now equal to lowerBound. The
        // selected column order fixes the indexes read below: 0 EventId, 1 EventTitle, 2
        // Scheduled, 3 IsScheduled, 4 StartTime, 5 EndTime, 6 StageId, 7 ArtistId.
        query = "SELECT EventId, EventTitle, Scheduled, IsScheduled, StartTime, EndTime, StageId, ArtistId FROM Events "
                + "WHERE (StartTime >= " + lowerBound + " AND StartTime < " + upperBound + ") "
                + "OR (EndTime >= " + lowerBound + " AND EndTime < " + upperBound + ") "
                + "OR (EndTime >= " + lowerBound + " AND StartTime <= " + now + ") "
                + "ORDER BY StartTime ASC, EventTitle ASC";

        Cursor cursor = db.rawQuery(query);

        NowPlayingEvent nowPlayingEvent;
        String imageUrl;

        // A null cursor leaves both lists empty, so getCount returns 0.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // One artist lookup per event, keyed by ArtistId from column 7 cast to
                        // int.
                        Cursor artistCursor = db.rawQuery("SELECT ListViewImage FROM Artists WHERE ArtistId=" + (int) (cursor.getLong(7)));
                        try {
                            // An event whose artist has no row in Artists is left out of both
                            // lists.
                            if (artistCursor.moveToFirst()) {
                                try {
                                    imageUrl = artistCursor.getString(0);
                                    // Column 2, Scheduled, goes into scheduleCount, and column 3,
                                    // IsScheduled, becomes the scheduled flag.
                                    nowPlayingEvent = new NowPlayingEvent(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getLong(4), cursor.getLong(5), cursor.getLong(6), cursor.getLong(7), imageUrl);
                                    nowPlayingEvents.add(nowPlayingEvent);
                                    // The id is added right after its row so the lists stay
                                    // aligned; an exception while building the row skips both
                                    // adds.
                                    eventIds.add(cursor.getLong(0));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } finally {
                            // Each artist cursor is closed before the next event row is read, even
                            // when building the row fails.
                            artistCursor.close();
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }
}
