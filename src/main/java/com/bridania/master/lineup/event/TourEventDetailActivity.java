/*
 * Shows a single event, found by the id in its intent, together with its artist. Both intent
 * builders put only the event id. onCreate loads the event and the artist through ModelCore and
 * fills four text views, and it closes the screen if any step fails.
 */
package com.bridania.master.lineup.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.model.Artist;
import com.bridania.master.model.Event;
import com.bridania.master.model.ScheduleDay;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;

/**
 * One tour date: its title, date and time, stage and artist.
 */
public class TourEventDetailActivity extends BaseActivity {

    private static final String EXTRA_EVENT_ID = "event_id";

    public static Intent createEventIntent(Context context, long eventId, long dayId, long[] typeIds, String filterType) {
        return new Intent(context, TourEventDetailActivity.class).putExtra(EXTRA_EVENT_ID, eventId);
    }

    public static Intent createEventIntent(Context context, long artistId, long eventId) {
        return new Intent(context, TourEventDetailActivity.class).putExtra(EXTRA_EVENT_ID, eventId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_event_detail_activity);
        try {
            // A missing extra reads as -1; a null event then throws at getArtistId, and the catch
            // closes the screen.
            Event event = (Event) ModelCore.getCore().requestModel(Model.ModelType.EVENT,
                    getIntent().getLongExtra(EXTRA_EVENT_ID, -1));
            Artist artist = (Artist) ModelCore.getCore().requestModel(Model.ModelType.ARTIST, event.getArtistId());
            setTitle(event.getTitle());
            ((TextView) findViewById(R.id.tour_event_title)).setText(event.getTitle());
            ((TextView) findViewById(R.id.tour_event_time)).setText(ScheduleDay.getDay(event.getStart()).getName()
                    + ", " + EventTimeSeparatorFactory.getTime(event.getStart()));
            ((TextView) findViewById(R.id.tour_event_stage)).setText(EventsAdapter.getStageName(event));
            ((TextView) findViewById(R.id.tour_event_artist)).setText(artist == null ? null : artist.getName());
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
}
