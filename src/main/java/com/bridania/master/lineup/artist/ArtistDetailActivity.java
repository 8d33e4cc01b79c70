/*
 * Shows one artist and those of their events that pass the intent's type filter, each as a
 * checkable line whose check is the user's schedule. onCreate loads the artist and the events
 * through ModelCore and builds a label list that shares its indexes with the event list. Both
 * lists are bound to a multiple-choice ListView, and a failed load closes the screen. Checking the
 * like box writes ArtistLike at once, and tapping an event row writes the schedule through
 * setScheduled.
 */
package com.bridania.master.lineup.artist;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.lineup.event.EventTimeSeparatorFactory;
import com.bridania.master.lineup.lineup.EventTypeFilteringManager;
import com.bridania.master.model.Artist;
import com.bridania.master.model.Event;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.ScheduleDay;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.userdb.ArtistLike;
import com.bridania.master.userdb.ScheduledEvent;
import com.bridania.master.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * An artist with their events. The user likes the artist and schedules events here; an event
 * given in the intent is marked and scrolled to.
 */
public class ArtistDetailActivity extends BaseActivity {

    private static final String EXTRA_ARTIST_ID = "artist_id";
    private static final String EXTRA_EVENT_ID = "event_id";
    private static final String EXTRA_TYPE_IDS = "event_type_filter_ids";
    private static final String EXTRA_FILTER_TYPE = "event_filter_type";

    /**
     * Passes -1 as the event id, the same default that onCreate reads when the extra is missing.
     */
    public static Intent createArtistIntent(Context context, long artistId, long[] typeIds, String filterType) {
        return createEventIntent(context, artistId, -1, typeIds, filterType);
    }

    public static Intent createEventIntent(Context context, long artistId, long eventId, long[] typeIds, String filterType) {
        return new Intent(context, ArtistDetailActivity.class)
                .putExtra(EXTRA_ARTIST_ID, artistId)
                .putExtra(EXTRA_EVENT_ID, eventId)
                .putExtra(EXTRA_TYPE_IDS, typeIds)
                .putExtra(EXTRA_FILTER_TYPE, filterType);
    }

    /**
     * Null type ids give a filter that keeps every event.
     */
    public static Intent createEventIntent(Context context, long artistId, long eventId) {
        return createEventIntent(context, artistId, eventId, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artist_detail_activity);
        final long artistId = getIntent().getLongExtra(EXTRA_ARTIST_ID, -1);
        final long markedEventId = getIntent().getLongExtra(EXTRA_EVENT_ID, -1);
        EventTypeFilteringManager filter = new EventTypeFilteringManager(getIntent().getLongArrayExtra(EXTRA_TYPE_IDS),
                getIntent().getStringExtra(EXTRA_FILTER_TYPE));

        Database db = DatabaseFactory.getAppDatabase();
        Artist artist;
        final List<Event> events = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        try {
            // A null artist, or any exception while loading, such as a null event reaching
            // getEventTypeId, ends in finish below.
            artist = (Artist) ModelCore.getCore().requestModel(Model.ModelType.ARTIST, artistId);
            for (long eventId : ModelQueries.getArtistEvents(db, artistId)) {
                Event event = (Event) ModelCore.getCore().requestModel(Model.ModelType.EVENT, eventId);
                if (filter.isEventTypeIncluded(event.getEventTypeId())) {
                    events.add(event);
                    // The label reads "<day name>, <start time>\n<title> (<stage name>)". Labels
                    // and events share indexes, and getView and the click handler rely on that.
                    labels.add(ScheduleDay.getDay(event.getStart()).getName() + ", "
                            + EventTimeSeparatorFactory.getTime(event.getStart()) + "\n" + event.getTitle()
                            + " (" + ModelQueries.getStageNameById(db, event.getStageId()) + ")");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            artist = null;
        }
        if (artist == null) {
            finish();
            return;
        }

        setTitle(artist.getName());
        ((TextView) findViewById(R.id.artist_detail_name)).setText(artist.getName());
        ImageLoader.loadImageWithPlaceholder(this, artist.getListViewImageUrl(),
                (ImageView) findViewById(R.id.artist_detail_image), R.drawable.list_view_default_ic);
        CheckBox like = (CheckBox) findViewById(R.id.artist_detail_like);
        // The saved state is set before the listener is attached, so filling in the box writes
        // nothing back.
        like.setChecked(new ArtistLike(artistId).isLiked());
        like.setOnCheckedChangeListener((button, checked) -> new ArtistLike(artistId).setLiked(checked));

        final ListView list = (ListView) findViewById(R.id.artist_detail_events);
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // The colour is set on every call because rows are recycled; without this, a
                // reused row could keep the marked colour.
                row.setBackgroundResource(events.get(position).getId() == markedEventId
                        ? R.color.artist_detail_marked_event : android.R.color.transparent);
                return row;
            }
        });
        // Each check comes from the user store, one ScheduledEvent lookup per event, and the
        // marked event's row is also scrolled into view.
        for (int i = 0; i < events.size(); i++) {
            list.setItemChecked(i, new ScheduledEvent(events.get(i).getId()).isScheduled());
            if (events.get(i).getId() == markedEventId) {
                list.setSelection(i);
            }
        }
        // In multiple-choice mode the ListView toggles the check before calling this, so
        // isItemChecked gives the new state to store.
        list.setOnItemClickListener((parent, view, position, id) ->
                setScheduled(events.get(position).getId(), list.isItemChecked(position)));
    }

    /**
     * Writes the user's schedule row, and the event's flag that the Now & Next list reads.
     */
    private static void setScheduled(long eventId, boolean scheduled) {
        new ScheduledEvent(eventId).setScheduled(scheduled);
        ContentValues values = new ContentValues();
        // The flag is stored as 1 or 0 in the event's row, matched by event id, so both stores
        // agree after each tap.
        values.put(Event.KEY_IS_SCHEDULED, scheduled ? 1 : 0);
        DatabaseFactory.getAppDatabase().update(Event.KEY_TABLE_NAME, values, Event.KEY_EVENT_ID + " = ?",
                String.valueOf(eventId));
    }
}
