package com.bridania.master.discover.nowandnext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.Event;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.util.Utils;

import java.util.Locale;

/**
 * Pager Adapter that handles the transition of event "Cards" in the now and next footer.
 */
public class FestNowAndNextFooterAdapter extends BaseNowAndNextFooterAdapter {

    private View.OnClickListener clickListener;

    public FestNowAndNextFooterAdapter(BaseNowAndNextFooterDataLoader dataLoader, View.OnClickListener clickListener) {
        super(dataLoader);
        this.clickListener = clickListener;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.discover_event_item, container, false);
        TextView timeTitle = (TextView) view.findViewById(R.id.discover_starting_text);
        TextView time = (TextView) view.findViewById(R.id.discover_starting_time);
        TextView title = (TextView) view.findViewById(R.id.discover_event_title);
        TextView stage = (TextView) view.findViewById(R.id.discover_event_stage);

        Event event = getEvent(position);
        String preciseTimeUntil;

        // If the Event started but hasn't ended, then it's ending
        // otherwise, if it has not started, we're counting down to the beginning
        // otherwise, we are already past the end
        if (event.getStart() < mDataLoader.getCurrentTime()) {
            preciseTimeUntil = Utils.getPreciseTimeUntil(event.getEnd());
            timeTitle.setText(context.getResources().getString(R.string.discover_ending));
        } else {
            preciseTimeUntil = Utils.getPreciseTimeUntil(event.getStart());
            // A null result from the start countdown is treated as the start having passed, so the
            // card falls back to counting down to the end.
            if (preciseTimeUntil == null) {
                preciseTimeUntil = Utils.getPreciseTimeUntil(event.getEnd());
                timeTitle.setText(context.getResources().getString(R.string.discover_ending));
            } else {
                timeTitle.setText(context.getResources().getString(R.string.discover_starting));
            }
        }

        // A failed stage lookup skips only the title and stage text; the time, tag and click
        // listener are still set.
        try {
            title.setText(event.getTitle());
            stage.setText("" + ModelQueries.getStageNameById(DatabaseFactory.getAppDatabase(), event.getStageId()).toUpperCase(Locale.getDefault()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        time.setText(preciseTimeUntil);

        // The event id is stored as a string tag; the click listener shared by every card does not
        // read it.
        view.setTag("" + event.getId());
        view.setOnClickListener(clickListener);

        container.addView(view);

        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // After a reload every card is built again, so none keeps an event that has left the list.
        return POSITION_NONE;
    }

    @Override
    public void refreshDataIfNeeded() {

        // Reloads only when some held event has fallen outside the window, avoiding a query on
        // every resume.
        if (!mDataLoader.isDataValid()) {
            mDataLoader.mEventList = mDataLoader.loadData();
            notifyDataSetChanged();
        }
    }
}
