/*
 * Lists tour events, optionally limited by event type and to a single schedule day, and filters
 * them by title as the user types. onViewCreated builds the event-type filter from the arguments,
 * then the day list, before calling the base class. That call requests the data set named by
 * getDataSetName, which reads the filter, so the filter must exist first. load queries event ids
 * for the chosen day, or for all events. onReady shows them once and sends each debounced query,
 * with the full event list, to TourQueryConsumer. LoadDataTask matches titles on a background
 * thread and returns the result through its Callback on the main thread.
 */
package com.bridania.master.lineup.whenwhere;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bridania.master.R;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.lineup.event.EventsDataSet;
import com.bridania.master.lineup.event.TourEventDetailActivity;
import com.bridania.master.lineup.event.TourEventsAdapter;
import com.bridania.master.lineup.lineup.EventTypeFilteringManager;
import com.bridania.master.model.Event;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.ScheduleDay;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.TimeUtils;
import com.jakewharton.rxbinding2.support.v7.widget.RxSearchView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TourWhenFragment extends BaseWhenWhereFragment {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "TourWhenFragment";

    /**
     * Days that have events under the current filter; load uses the first one when no days adapter
     * exists.
     */
    protected List<ScheduleDay> mDays;
    /**
     * When set, its selected day takes the place of the first entry of mDays in load.
     */
    protected DaysAdapter mDaysAdapter;
    /**
     * Read once from the preferences when the fragment is constructed; when true, load keeps to a
     * single day.
     */
    protected boolean onlyShowSelectedDayEvents = PreferencesFactory.getActiveAppPreferences().getShowSelectedDayEvents();
    protected EventTypeFilteringManager mEventTypeFilterManager;
    /**
     * Live search stream from the latest onReady; disposed of before it is replaced and in
     * onDestroyView.
     */
    private Disposable searchSubscription;

    public static TourWhenFragment newInstance() {
        return new TourWhenFragment();
    }

    /**
     * Wraps a single event-type id and the grid flag in the arguments that onViewCreated and
     * onAttach read.
     */
    public static TourWhenFragment newInstance(long eventTypeFilterId, boolean hideGridButton) {
        TourWhenFragment fragment = new TourWhenFragment();
        fragment.setArguments(createArguments(eventTypeFilterId, hideGridButton));
        return fragment;
    }

    public static Bundle createArguments(long eventTypeFilterId, boolean hideGridButton) {
        Bundle args = new Bundle();
        // Stored as an array because onViewCreated reads the ids with getLongArray
        args.putLongArray("event_type_filter_ids", new long[]{eventTypeFilterId});
        args.putBoolean(BaseWhenWhereFragment.ARG_HIDE_GRID, hideGridButton);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tour_schedule_list_layout, container, false);
    }
    
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // With no arguments, the ids and the filter type are both null and reach the manager
        // unchanged.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        long[] eventTypeFilterIds = args.getLongArray("event_type_filter_ids");
        String eventFilterType = args.getString("event_filter_type");

        // Order matters: getScheduleDaysList and getDataSetName both read this manager, and
        // super.onViewCreated calls getDataSetName.
        mEventTypeFilterManager = new EventTypeFilteringManager(eventTypeFilterIds, eventFilterType);
        mDays = getScheduleDaysList();
        setEventTypeFilterManager(mEventTypeFilterManager);

        super.onViewCreated(view, savedInstanceState);

        // The spinner is shown only until the first onReady has run.
        if(!mHasShownProgressSpinner) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    protected List<ScheduleDay> getScheduleDaysList(){
        // Three cases: no filter returns all days with events; an including filter returns days
        // with those types; otherwise, days with events outside those types.
        if(!mEventTypeFilterManager.isFiltering()) {
            return ScheduleDay.getDaysWithEvents();
        } else if (mEventTypeFilterManager.isIncluding()) {
            return ScheduleDay.getDaysWithEventsWithEventTypes(mEventTypeFilterManager.getIdListString());
        } else {
            return ScheduleDay.getDaysWithEventsNotWithEventTypes(mEventTypeFilterManager.getIdListString());
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        // A query still waiting out its 300 ms would otherwise search into a view that is gone.
        if (searchSubscription != null) {
            searchSubscription.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public String getDataSetName() {
        // Different filters get different data set names, so a filtered list never shares its set
        // with the unfiltered one.
        if(mEventTypeFilterManager.isFiltering()){
            return "TourWhen_" + mEventTypeFilterManager.getIdListString();
        } else {
            return "TourWhen";
        }
    }

    @Override
    public DataSet load() {
        Database db = DatabaseFactory.getAppDatabase();
        List<ScheduleDay> days = new ArrayList<>();
        // days holds at most one day. It stays empty when the preference is off, which makes every
        // branch below fetch events without a time bound.
        if(onlyShowSelectedDayEvents) {
            ScheduleDay day;
            if (mDaysAdapter != null) {
                day = mDaysAdapter.getSelectedDay();
                days.add(day);
            } else {
                if(mDays.size() > 0) {
                    days.add(mDays.get(0));
                }
            }
        }


        List<Long> events;
        if(mEventTypeFilterManager.isFiltering()){
            // The time range runs from the first day's start to the last day's end; with one day,
            // that is just that day.
            if(days.size() > 0){
                if(mEventTypeFilterManager.isIncluding()){
                    events = ModelQueries.getEventsByTimeWithEventFilterIds(db, days.get(0).getStart(), days.get(days.size()-1).getEnd(), mEventTypeFilterManager.getIdListString());
                } else {
                    events = ModelQueries.getEventsByTimeNotWithEventFilterIds(db, days.get(0).getStart(), days.get(days.size()-1).getEnd(), mEventTypeFilterManager.getIdListString());
                }
            } else {
                if(mEventTypeFilterManager.isIncluding()){
                    events = ModelQueries.getAllEventsWithEventTypes(db, mEventTypeFilterManager.getIdListString());
                } else {
                    events = ModelQueries.getAllEventsNotWithEventTypes(db, mEventTypeFilterManager.getIdListString());
                }
            }
        } else {
            if(days.size() > 0){
                events = ModelQueries.getEventsByTime(db, days.get(0).getStart(), days.get(days.size()-1).getEnd());
            } else {
                events = ModelQueries.getAllEvents(db);
            }
        }
        
        return EventsDataSet.makeWithEventIds(events, db);
    }
    
    @Override
    public void onReady(DataSet d) {
        try {
            // A detached fragment has no views to update.
            if(getActivity() == null) {
                return;
            }

            mProgressBar.setVisibility(View.GONE);
            mHasShownProgressSpinner = true;

            // The adapter is built only on the first ready call; later calls only rewire search.
            // The options menu is then rebuilt.
            if (getListAdapter() == null) {
                showEvents(d);
                getActivity().supportInvalidateOptionsMenu();
            }

            final List<Event> allEvents = ((EventsDataSet) d).eventList;
            SearchView searchView = getSearchView();

            // An empty set shows the empty layout and leaves the search view as laid out;
            // otherwise, the search view is made visible.
            if (allEvents.size() == 0) {
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                searchView.setVisibility(View.VISIBLE);
            }

            // Search waits 300 ms after typing stops before filtering, so each keystroke does not
            // start a new filter pass. The search of an earlier onReady is disposed of first.
            if (searchSubscription != null) {
                searchSubscription.dispose();
            }
            // debounce emits on a background scheduler, so results are moved to the main thread
            // before the consumer touches the views.
            searchSubscription = RxSearchView.queryTextChanges(searchView)
                    .debounce(300, TimeUnit.MILLISECONDS)
                    .map(CharSequence::toString)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new TourQueryConsumer(TourWhenFragment.this, allEvents));

        } catch(IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first event whose start day, in the America/Chicago zone, is today
     * or later, or 0 when none is. Only day of year is compared, not year. Example: today is day
     * 150 and events fall on days 148, 150 and 152, so the result is 1.
     */
    public int getPositionOnCurrentDate(List<Event> events) {
        Calendar currentCalendar = TimeUtils.getCurrentCalendar();
        int currentDay = currentCalendar.get(Calendar.DAY_OF_YEAR);

        int position = 0;
        for(int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            Calendar eventCalendar = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
            eventCalendar.setTimeInMillis(event.getStartMillis());

            int eventDay = eventCalendar.get(Calendar.DAY_OF_YEAR);

            if (currentDay <= eventDay) {
                position = i;
                break;
            }
        }

        return position;
    }

    final void showEvents(DataSet d) {
        // A search that completes after the view is gone is dropped.
        if(d == null || getView() == null) {
            return;
        }
        EventsDataSet ed = (EventsDataSet)d;
        // A tap opens the event's detail screen with its day and event ids, carrying the current
        // event-type filter along.
        TourEventsAdapter adapter = new TourEventsAdapter(getContext(), ed, new TourEventsAdapter.OnEventClickListener() {
            @Override
            public void onEventItemClicked(long dayId, long eventId) {
                Intent i = TourEventDetailActivity.createEventIntent(getActivity(),eventId, dayId, mEventTypeFilterManager.getEventTypeIds(), mEventTypeFilterManager.getEventFilterType());
                startActivity(i);
            }
        });
        setListAdapter(adapter);

        // Scrolls the list so that today's first event, or the next one after it, is at the top.
        int selection = getPositionOnCurrentDate(ed.eventList);
        getListView().setSelection(selection);
    }

    /**
     * Runs a single title search over events that are already loaded, and hands the matches to the
     * callback.
     */
    final static class LoadDataTask extends AsyncTask {

        private String query;
        private List<Event> allEvents;
        private LoadDataTask.Callback callback;
        
        public interface Callback {
            public void onComplete(EventsDataSet dataSet);
        }

        public LoadDataTask(LoadDataTask.Callback callback, String query, List<Event> allEvents) {
            this.callback = callback;
            this.query = query;
            this.allEvents = allEvents;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            List<Event> events = new ArrayList<Event>();

            for (Event event : allEvents) {
                // Case-insensitive substring match: "tour" matches "Spring Tour". An empty query
                // matches every event.
                if (event.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    events.add(event);
                }
            }

            // Builds the result set from the matching Event objects rather than from ids.
            return EventsDataSet.makeWithEvents(events, DatabaseFactory.getAppDatabase());
        }

        @Override
        protected void onPostExecute(Object object) {
            EventsDataSet dataSet = (EventsDataSet) object;

            // With no callback, the search result is simply dropped.
            if(callback != null) {
                callback.onComplete(dataSet);
            }
        }
    }

}
