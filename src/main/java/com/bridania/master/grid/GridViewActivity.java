/*
 * Builds a table of the event schedule once, in onCreate, from the intent's row length and type
 * filter. The filter picks one of three event-id queries, EventsDataSet turns the ids into events,
 * and each event either opens a new time row or joins the last one. A day-name row goes in
 * whenever a slot passes the end of the current day. Tapping a title opens ArtistDetailActivity
 * with the same filter, so the detail screen lists the same event types.
 */
package com.bridania.master.grid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.lineup.artist.ArtistDetailActivity;
import com.bridania.master.lineup.event.EventTimeSeparatorFactory;
import com.bridania.master.lineup.event.EventsDataSet;
import com.bridania.master.lineup.lineup.EventTypeFilteringManager;
import com.bridania.master.model.Event;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.ScheduleDay;
import com.bridania.master.model.Stage;

import java.util.List;

/**
 * The schedule as a table: a column per stage, a row per time slot that has events, and each
 * event's title in the cell of its stage and start slot. A day's name heads its first slot.
 */
public class GridViewActivity extends BaseActivity {

    private static final String EXTRA_MINUTES_PER_ROW = "minutes_per_row";
    private static final String EXTRA_TYPE_IDS = "event_type_filter_ids";
    private static final String EXTRA_FILTER_TYPE = "event_filter_type";

    /**
     * The row length is in minutes; null typeIds means no filtering, and a filterType of "exclude"
     * (any case) keeps every type except the listed ones.
     */
    public static Intent createIntent(Context context, int minutesPerRow, long[] typeIds, String filterType) {
        return new Intent(context, GridViewActivity.class)
                .putExtra(EXTRA_MINUTES_PER_ROW, minutesPerRow)
                .putExtra(EXTRA_TYPE_IDS, typeIds)
                .putExtra(EXTRA_FILTER_TYPE, filterType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_view_activity);
        final EventTypeFilteringManager filter = new EventTypeFilteringManager(
                getIntent().getLongArrayExtra(EXTRA_TYPE_IDS), getIntent().getStringExtra(EXTRA_FILTER_TYPE));
        // Event times are in seconds, so minutes are turned into seconds; without the extra a row
        // spans 20 minutes, which is 1200 seconds.
        long slotLength = getIntent().getIntExtra(EXTRA_MINUTES_PER_ROW, 20) * 60L;
        Database db = DatabaseFactory.getAppDatabase();
        // With no type ids this takes all events; otherwise it takes the events with, or without,
        // the listed types, passing the ids as a comma-separated string.
        List<Long> eventIds = !filter.isFiltering() ? ModelQueries.getAllEvents(db)
                : filter.isIncluding() ? ModelQueries.getAllEventsWithEventTypes(db, filter.getIdListString())
                : ModelQueries.getAllEventsNotWithEventTypes(db, filter.getIdListString());
        List<Stage> stages = Stage.getSortedStages();

        TableLayout table = (TableLayout) findViewById(R.id.grid_table);
        TableRow header = new TableRow(this);
        // An empty corner cell sits over the time column, so each stage name lines up with its
        // column.
        header.addView(cell(""));
        for (Stage stage : stages) {
            header.addView(cell(stage.getName()));
        }
        table.addView(header);

        TableRow row = null;
        long rowSlot = -1;
        ScheduleDay day = null;
        for (final Event event : EventsDataSet.makeWithEventIds(eventIds, db).eventList) {
            // Rounds the start down to its slot: with 1200-second slots, a start of 3725 gives
            // 3725 - 125 = 3600. Events share a row only when they are next to each other in the
            // list, so an event out of order opens a second row for the same slot.
            long slot = event.getStart() - event.getStart() % slotLength;
            if (slot != rowSlot) {
                // A day row goes in before the first slot, and again each time a slot reaches the
                // current day's end; ScheduleDay.getDay then gives the next day.
                if (day == null || slot >= day.getEnd()) {
                    day = ScheduleDay.getDay(slot);
                    TableRow dayRow = new TableRow(this);
                    dayRow.addView(cell(day.getName()));
                    table.addView(dayRow);
                }
                row = new TableRow(this);
                row.addView(cell(EventTimeSeparatorFactory.getTime(slot)));
                // Adds one vertical cell per stage, in the header's order, so several events on
                // one stage in the same slot stack in that cell.
                for (int i = 0; i < stages.size(); i++) {
                    LinearLayout stageCell = new LinearLayout(this);
                    stageCell.setOrientation(LinearLayout.VERTICAL);
                    row.addView(stageCell);
                }
                table.addView(row);
                rowSlot = slot;
            }
            // Child 0 is the time label, so stage i sits at child i + 1. An event whose stage is
            // not in the sorted list gets no cell.
            for (int i = 0; i < stages.size(); i++) {
                if (stages.get(i).getId() == event.getStageId()) {
                    TextView title = cell(event.getTitle());
                    title.setBackgroundResource(R.color.grid_event_background);
                    title.setOnClickListener(v -> startActivity(ArtistDetailActivity.createEventIntent(this,
                            event.getArtistId(), event.getId(), filter.getEventTypeIds(), filter.getEventFilterType())));
                    ((LinearLayout) row.getChildAt(i + 1)).addView(title);
                }
            }
        }
    }

    private TextView cell(String text) {
        TextView cell = new TextView(this);
        // Turns 8 density-independent pixels into pixels, so a density of 2 gives 16.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        cell.setPadding(padding, padding, padding, padding);
        cell.setText(text);
        return cell;
    }
}
