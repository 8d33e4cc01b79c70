/*
 * Shows the event schedule as a list grouped by day and time separators, with an optional day
 * spinner in the action bar and a title search. load() builds an EventsDataSet from the database
 * using the event-type filter and, when the show-selected-day preference is on, the selected day.
 * onReady() then builds the adapter through showEventsSet(), which also records each day's list
 * position in mDayIndexArray. Scrolling moves the spinner to the visible day, and picking a day
 * either scrolls to its separator or reloads that day alone. Searches run LoadDataTask over the
 * last loaded events, throttled through lastQueryTime and queryPending.
 */
package com.bridania.master.lineup.whenwhere;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.bridania.master.R;
import com.bridania.master.adapter.SeparatorAdapter;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.lineup.artist.ArtistDetailActivity;
import com.bridania.master.lineup.event.EventDaySeparatorFactory;
import com.bridania.master.lineup.event.EventTimeSeparatorFactory;
import com.bridania.master.lineup.event.EventsAdapter;
import com.bridania.master.lineup.event.EventsDataSet;
import com.bridania.master.lineup.lineup.EventTypeFilteringManager;
import com.bridania.master.model.Event;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.ScheduleDay;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.TimeUtils;
import com.bridania.master.view.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WhenFragment extends BaseWhenWhereFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "WhenFragment";

    /**
     * With no arguments, onViewCreated falls back to an empty Bundle, so the filter manager
     * receives null ids and a null filter type.
     */
    @NonNull
    public static WhenFragment newInstance() {
        return new WhenFragment();
    }

    @NonNull
    public static WhenFragment newInstance(long[] eventTypeFilters, boolean hideGridButton) {
        final WhenFragment fragment = new WhenFragment();
        fragment.setArguments(createArguments(eventTypeFilters, hideGridButton));

        return fragment;
    }

    /**
     * Only the filter ids and the grid flag are stored, so onViewCreated reads a null
     * "event_filter_type" from bundles built here.
     */
    @NonNull
    public static Bundle createArguments(long[] eventTypeFilters, boolean hideGridButton) {
        Bundle bundle = new Bundle();

        bundle.putLongArray("event_type_filter_ids", eventTypeFilters);
        bundle.putBoolean("hide_grid_btn", hideGridButton);

        return bundle;
    }

    /**
     * Becomes true in showEventsSet once at least one day separator is found; onCreateOptionsMenu
     * builds the spinner only when it is true, so the spinner appears after the menu is
     * invalidated following a list build.
     */
    protected boolean mShowDateSpinner = false;
    /**
     * Read once when the fragment is constructed, so a later change to the preference takes effect
     * only in a new instance.
     */
    protected boolean onlyShowSelectedDayEvents = PreferencesFactory.getActiveAppPreferences().getShowSelectedDayEvents();

    protected SeparatorAdapter<Event> mSeparatorAdapter;
    /** The data set the list adapter was last built from: a load or a search result. */
    private DataSet mShownDataSet;

    protected DaysAdapter mDaysAdapter;
    /**
     * List position of each day's first separator, where entry i belongs to spinner position i;
     * rebuilt on every showEventsSet call.
     */
    protected List<Integer> mDayIndexArray = new ArrayList<>();

    private Spinner dateSpinner;
    private Parcelable spinnerState;
    private AdapterView.OnItemSelectedListener dateSpinnerListener;

    /**
     * Time of the last load or keystroke; a keystroke less than 500 ms after it is deferred, and a
     * deferred search runs only after 750 ms without another keystroke.
     */
    private long lastQueryTime;
    /**
     * Set on every keystroke; a deferred runnable searches only once it finds the flag clear, and
     * clears it itself after 750 ms of quiet.
     */
    private boolean queryPending;

    protected List<ScheduleDay> mDays;

    /**
     * While true, the spinner is moved to today's date once it exists; it is cleared as soon as
     * the user picks a day.
     */
    private boolean showTodayPending = PreferencesFactory.getActiveAppPreferences().getTimesShowToday();

    protected EventTypeFilteringManager mEventTypeFilterManager;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

        long[] eventTypeFilterIds = arguments.getLongArray("event_type_filter_ids");
        String eventFilterType = arguments.getString("event_filter_type");

        mEventTypeFilterManager = new EventTypeFilteringManager(eventTypeFilterIds, eventFilterType);

        // Must follow creation of the filter manager, because getScheduleDaysList reads it to
        // choose the day query.
        mDays = getScheduleDaysList();

        setEventTypeFilterManager(mEventTypeFilterManager);

        super.onViewCreated(view, savedInstanceState);

        // The progress bar is shown only until the first onReady, which sets
        // mHasShownProgressSpinner.
        if (!mHasShownProgressSpinner) {
        	mProgressBar.setVisibility(View.VISIBLE);
        }
    	
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Syncing is skipped in single-day mode, where the list holds one day, and before
                // the spinner exists, since getSelectedDatePosition reads it.
                if (!onlyShowSelectedDayEvents && isDateSpinnerInitialized()) {

                    for (int i = 0; i < mDayIndexArray.size(); i++) {
                        int listPosition = mDayIndexArray.get(i);
                        // A day spans from its separator up to the next day's separator, or up to
                        // totalItemCount - 1 for the last day. Example: indices [0, 12, 30],
                        // totalItemCount 50 and firstVisibleItem 15 give day 1, because 12 <= 15 <
                        // 30.
                        int nextIndex = (mDayIndexArray.size() > i + 1) ? mDayIndexArray.get(i + 1) : totalItemCount - 1;

                        if (firstVisibleItem >= listPosition && firstVisibleItem < nextIndex) {
                            if (WhenFragment.this.getSelectedDatePosition() != i) {
                                // Passing false detaches the spinner listener, so this update does
                                // not call onSelectedDayChange and scroll the list back to the
                                // day's separator.
                                setSelectedDatePosition(i, false);
                            }
                            break;
                        }
                    }
                }
            }
        });

    }

	/**
	 * Uses the same three cases as load(): no filter, an including filter or an excluding filter
	 * over the id list.
	 */
	protected List<ScheduleDay> getScheduleDaysList() {
	    List<ScheduleDay> scheduleDays;

	    if (!mEventTypeFilterManager.isFiltering()) {
            scheduleDays = ScheduleDay.getDaysWithEvents();
        } else if (mEventTypeFilterManager.isIncluding()) {
            scheduleDays = ScheduleDay.getDaysWithEventsWithEventTypes(mEventTypeFilterManager.getIdListString());
        } else {
            scheduleDays = ScheduleDay.getDaysWithEventsNotWithEventTypes(mEventTypeFilterManager.getIdListString());
        }

        return scheduleDays;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The adapter is null until the first list build, so there is nothing to refresh before
    	// then.
    	if (mSeparatorAdapter != null) {
    		mSeparatorAdapter.notifyDataSetChanged();
    	}
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

        if (mShowDateSpinner) {
            inflater.inflate(R.menu.when_menu, menu);

            final MenuItem item;

            // If the lookup throws NoSuchFieldError, the rest of the spinner setup is skipped and
            // the menu has no day spinner.
            try {
                item = menu.findItem(R.id.when_spinner);
            } catch (NoSuchFieldError ex) {
                ex.printStackTrace();
                return;
            }

            dateSpinner = (Spinner) MenuItemCompat.getActionView(item);
            ViewUtils.setSpinnerColor(dateSpinner, getResources());
            // A new DaysAdapter over mDays is built each time the menu is created.
            mDaysAdapter = new DaysAdapter(getActivity(), mDays);
            dateSpinner.setAdapter(mDaysAdapter);

            // The listener is created once and reused whenever the menu is rebuilt.
            if (dateSpinnerListener == null) {
                dateSpinnerListener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                        //Scroll to the position in the list which reflects the selected day, or,
                        //if the 'only show events for selected day' setting is on, swap out the
                        //event collection with one filtered for the new day selected.
                        WhenFragment.this.onSelectedDayChange(position);

                        // Marks the day in the adapter in both modes; clearing showTodayPending
                        // stops later loads from jumping back to today.
                        mDaysAdapter.onDaySelected(position);
                        showTodayPending = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapter) {
                    }
                };
            }

            if (spinnerState != null) {
                dateSpinner.onRestoreInstanceState(spinnerState);
            }

            dateSpinner.post(new Runnable() {
                @Override
                public void run() {
                    //Set the listener after everything has been initialized to prevent
                    //the initial state of the spinner from triggering the listener.
                    dateSpinner.setOnItemSelectedListener(dateSpinnerListener);

                    // Moves to the day containing the current time and lets the listener fire, so
                    // the list scrolls or reloads for today.
                    if (showTodayPending && isDateSpinnerInitialized()) {
                        final Calendar now = TimeUtils.getCurrentCalendar();
                        setSelectedDatePosition(mDaysAdapter.getPositionOnDate(null, now), true);
                    }

                    // The preference is read again here, unlike onlyShowSelectedDayEvents, and
                    // when it is on the spinner is opened each time the menu is built.
                    if (PreferencesFactory.getActiveAppPreferences().getShowSelectedDayEvents()) {
                        dateSpinner.performClick();
                    }
                }
            });
        }
	}

    @Override
    public void onDestroyOptionsMenu() {
        if (spinnerState != null) {
            spinnerState = dateSpinner.onSaveInstanceState();
        }

        super.onDestroyOptionsMenu();
    }

    @Override
    public String getDataSetName() {
    	// The filter id list is part of the name, so each filter combination has its own data set
    	// name.
    	if(mEventTypeFilterManager.isFiltering()) {
    		return "When_" + mEventTypeFilterManager.getIdListString();
    	} else {
    		return "When";
    	}
    }

	@Override
	public DataSet load() {
		Database db = DatabaseFactory.getAppDatabase();
		
		DataSet dataSet = new EventsDataSet();

		List<ScheduleDay> days = new ArrayList<>();

        //If the preference is set to show only the events of the currently selected day, load a list of events
        //which include only the selected day. Since the scheduleDays list in WhenFragment has not been filtered by selected day,
        //the event list must get built using the start and end of the selected day.
        if(onlyShowSelectedDayEvents) {
            // Before the spinner exists, the first schedule day stands in for the selection; with
            // no schedule days the whole lineup is loaded.
            if (mDaysAdapter != null) {
                days.add(mDaysAdapter.getSelectedDay());
            } else if (mDays.size() > 0) {
                days.add(mDays.get(0));
            }
        }
		
		// Picks one of six queries: including, excluding or no filter, each for the selected day
		// or the whole lineup. Each result is turned into an EventsDataSet by event id.
		if (mEventTypeFilterManager.isFiltering()) {
			if (days.size() > 0) {

				if (mEventTypeFilterManager.isIncluding()) {
				    //Include filter for the selected days
					dataSet = EventsDataSet.makeWithEventIds(
							ModelQueries.getEventsByTimeWithEventFilterIds(db, days.get(0).getStart(),
                                    days.get(days.size() - 1).getEnd(),
                                    mEventTypeFilterManager.getIdListString()),
                            db);
				} else {
				    //Exclude filter for the selected days
					dataSet = EventsDataSet.makeWithEventIds(
							ModelQueries.getEventsByTimeNotWithEventFilterIds(db, days.get(0).getStart(),
                                    days.get(days.size() - 1).getEnd(),
                                    mEventTypeFilterManager.getIdListString()),
                            db);
				}
			} else {
				
				if (mEventTypeFilterManager.isIncluding()) {
				    //Include filter whole lineup
					dataSet = EventsDataSet.makeWithEventIds(
							ModelQueries.getAllEventsWithEventTypes(db, mEventTypeFilterManager.getIdListString()),
                            db);
				} else {
				    //Exclude filter whole lineup
					dataSet = EventsDataSet.makeWithEventIds(
							ModelQueries.getAllEventsNotWithEventTypes(db, mEventTypeFilterManager.getIdListString()),
                            db);
				}
			}
			
		} else {
			if (days.size() > 0) {
			    //No filter events day
				dataSet = EventsDataSet.makeWithEventIds(
						ModelQueries.getEventsByTime(db, days.get(0).getStart(),
                                days.get(days.size() - 1).getEnd()),
                        db);
			} else {
			    //No filter Whole Lineup
				dataSet = EventsDataSet.makeWithEventIds(ModelQueries.getAllEvents(db), db);
			}
		}
		
		return dataSet;
	}

	@Override
	public void onReady(DataSet data) {
		try {
			
			// A fragment detached before the load finishes shows nothing.
			if (getActivity() == null) return;
			
			mProgressBar.setVisibility(View.GONE);
			mHasShownProgressSpinner = true;
			
			// When the list already shows this data set, only the existing adapter is refreshed. The
			// list is rebuilt the first time, when no list adapter is set, or for another data set
			// (a new load after a package update, or the list shows a search result).
			if (mSeparatorAdapter != null && getListAdapter() != null && data == mShownDataSet) {
				mSeparatorAdapter.notifyDataSetChanged();
			} else {
				showEventsSet(data);

                // With no day spinner, the menu is rebuilt so that options depending on the new
                // list are refreshed.
                if (!mShowDateSpinner) {
                    getActivity().supportInvalidateOptionsMenu();
                } else if (showTodayPending && isDateSpinnerInitialized()) {
                    //Set the spinner selection after the listview has been updated.
                    //Otherwise, the selection may occur before the spinner has been
                    //populated, causing the wrong position to be selected.
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            final Calendar now = TimeUtils.getCurrentCalendar();
                            setSelectedDatePosition(mDaysAdapter.getPositionOnDate(null, now), true);
                        }
                    });
                }
            }
			
			// Counts the load as the last query, so a keystroke within 500 ms of it is deferred.
			lastQueryTime = System.currentTimeMillis();
			
			// Searches filter this loaded list, not the current search result, so deleting
			// characters widens the results again.
			final List<Event> eventList = ((EventsDataSet)data).eventList;
			final SearchView searchView = getSearchView();
			// The empty layout appears only when the load returned no events; otherwise the search
			// box is made visible.
			if(eventList.size() == 0) {
				mEmptyLayout.setVisibility(View.VISIBLE);
			} else {
			    searchView.setVisibility(View.VISIBLE);
			}
			
			// Replaced on every onReady, so searches always use the most recent load.
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		        @Override
		        public boolean onQueryTextSubmit(String query) {
		            return false;
		        }

		        @Override
		        public boolean onQueryTextChange(final String s) {
		        	// A Handler created here posts to this thread's looper, so the deferred search
		        	// runs on the UI thread.
		        	final Handler handler = new Handler();
					Runnable r = new Runnable() {
					    @Override
					    public void run() {
					    	if (getView() == null) return; // the screen was left before the search ran
					    	// Example with keys at 0, 200 and 400 ms, long after the load: the 0
					    	// ms key searches at once. Keys at 200 and 400 ms are deferred to 950
					    	// and 1150 ms. At 950 ms only 550 ms have passed since 400, so nothing
					    	// runs. At 1150 ms 750 ms have passed, so the flag is cleared and the
					    	// runnable reposts and searches for the text typed at 400 ms.
					    	if(!queryPending) { //if no query is pending, filter the events
				        		if (!(getHeader() == null || getListView().getHeaderViewsCount() <= 0 || s.isEmpty())) {
				        			getListView().removeHeaderView(getHeader());
				        			
				    			}
				        		if (!(getHeader() == null || getListView().getHeaderViewsCount() != 0 || !s.isEmpty())) {
				        			addHeader();

				    			}
				        		
				        		LoadDataTask.Callback loadDataTaskCallback = new LoadDataTask.Callback() {
									@Override
									public void onComplete(EventsDataSet dataSet) {
										showEventsSet(dataSet);
										mEmptyLayout.setVisibility(View.GONE);
									}
								};

								// Filters the events from the last load on a background thread and
								// shows the result when done.
								new LoadDataTask(loadDataTaskCallback, s, eventList).execute();
					    		return;
					    	} else if((System.currentTimeMillis() - lastQueryTime)>= 750L) { //if user has stopped typing for at least 750 ms, run again without the pending flag
					    		queryPending = false;
					    		handler.post(this);
					    		return;
					    	}
					    }
					};
					
					// Typing that follows the previous key or load within 500 ms is deferred by
					// 750 ms. A slower keystroke searches immediately, but still sets the pending
					// flag, so earlier deferred runnables cannot search on their own.
					if((System.currentTimeMillis() - lastQueryTime) < 500L) {
						queryPending = true;
						handler.postDelayed(r, 750L);
					} else {
						queryPending = true;
						
						if (!(getHeader() == null || getListView().getHeaderViewsCount() <= 0 || s.isEmpty())) {
		        			getListView().removeHeaderView(getHeader());
		        			
		    			}
		        		if (!(getHeader() == null || getListView().getHeaderViewsCount() != 0 || !s.isEmpty())) {
		        			addHeader();

		    			}
						
						LoadDataTask.Callback loadDataTaskCallback = new LoadDataTask.Callback() {
							@Override
							public void onComplete(EventsDataSet dataSet) {
								showEventsSet(dataSet);
								mEmptyLayout.setVisibility(View.GONE);
							}
						};

						new LoadDataTask(loadDataTaskCallback, s, eventList).execute();
					}
		            
					// Each keystroke restarts the quiet period that deferred runnables measure.
					lastQueryTime = System.currentTimeMillis();
		            return false;
		        }
		    });
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

    final void showEventsSet(DataSet data) {
    	// A null data set leaves the current list and adapter as they are, as does a search that
    	// completes after the view is gone.
    	if (data == null || getView() == null) return;
    	mShownDataSet = data;
    	
    	EventsDataSet eventData = (EventsDataSet) data;
		EventsAdapter eventsAdapter = new EventsAdapter(eventData);
		eventsAdapter.setOnEventClickListener(new EventsAdapter.OnEventClickListener() {
			@Override
			public void onEventItemClicked(long eventId, long artistId) {
				Intent intent = ArtistDetailActivity.createEventIntent(getActivity(), artistId,
						eventId,
						mEventTypeFilterManager.getEventTypeIds(),
						mEventTypeFilterManager.getEventFilterType());

				WhenFragment.this.startActivity(intent);
			}
		});
		
		List separatorFactories = new ArrayList<>();
		separatorFactories.add(new EventDaySeparatorFactory(getActivity()));
		separatorFactories.add(new EventTimeSeparatorFactory(getActivity()));
		// Day and time separator rows are placed around the event rows.
		mSeparatorAdapter = new SeparatorAdapter<>(eventsAdapter, separatorFactories);

		//Calculate the list indices of the day separators
		mDayIndexArray.clear();
        int startIndex = 0;
		int offset = 0;

		// With a header, list position 0 is the first day, the scan skips the first two adapter
		// items, and each found index is shifted by one for the header row. Example: separator
		// pairs at adapter items 0–1 and 15–16 give [0, 16].
		if (getHeaderCount() > 0) {
            mDayIndexArray.add(0);
		    startIndex = 2;
			offset = 1;
		}
		
		for (int i = startIndex; i < mSeparatorAdapter.getCount(); i++) {
			// Two consecutive null items are counted as the start of a day: a day separator
			// followed directly by a time separator.
			if (mSeparatorAdapter.getItem(i) == null && mSeparatorAdapter.getItem(i + 1) == null) {
				mDayIndexArray.add(i + offset);
			}
		}

        // The spinner is offered whenever any day start was found.
        mShowDateSpinner = !mDayIndexArray.isEmpty();

        getActivity().supportInvalidateOptionsMenu();

		// The adapter is set after the day indices are computed, so scroll callbacks for the new
		// list see matching indices.
		setListAdapter(mSeparatorAdapter);
    }

    /**
     * In single-day mode, the selected day is reloaded through load() on the calling thread and
     * the list is rebuilt. Otherwise the list jumps to that day's separator. Positions beyond the
     * known days are ignored.
     */
    public void onSelectedDayChange(int position) {
        if(onlyShowSelectedDayEvents) {
            mDaysAdapter.onDaySelected(position);
            showEventsSet(load());
        } else if (position < mDayIndexArray.size()) {
            getListView().setSelection(mDayIndexArray.get(position));
        }
    }

    /**
     * The listener is reattached on a later message, so the selection callback caused by
     * setSelection does not reach it.
     */
    public void setSelectedDatePosition(int position, boolean triggerSelectionChange) {
        if (!triggerSelectionChange) {
            //clear listener while we set the selection
            dateSpinner.setOnItemSelectedListener(null);
        }

        dateSpinner.setSelection(position);

        if (!triggerSelectionChange) {
            //Re-add the listener after the initial configuration is done.
            dateSpinner.post(new Runnable() {
                @Override
                public void run() {
                    dateSpinner.setOnItemSelectedListener(dateSpinnerListener);
                }
            });
        }

        // Marks the day in the adapter whether or not the listener fired.
        mDaysAdapter.onDaySelected(position);
    }

    public int getSelectedDatePosition() {
        // Needs the spinner to exist; callers check isDateSpinnerInitialized first.
        return dateSpinner.getSelectedItemPosition();
    }

    /** @return True if the Views for the DateSpinner have been initialized **/
    public boolean isDateSpinnerInitialized() {
        return dateSpinner != null;
    }

    /** Filters the given events by title in the background. **/
    public static class LoadDataTask extends AsyncTask<Void, Void, EventsDataSet> {
        private Callback callback;
        private String query;
        private List<Event> events;

        public LoadDataTask(Callback callback, String query, List<Event> events) {
            this.callback = callback;
            this.query = query;
            this.events = events;
        }

        @Override
        protected EventsDataSet doInBackground(Void... params) {
            List<Event> matchingEvents = new ArrayList<>();
            for (Event event : events) {
                // Matching is a case-insensitive substring test, so an empty query keeps every
                // event.
                if (event.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    matchingEvents.add(event);
                }
            }
            return EventsDataSet.makeWithEvents(matchingEvents, DatabaseFactory.getAppDatabase());
        }

        @Override
        protected void onPostExecute(EventsDataSet dataSet) {
            // A null callback simply discards the result.
            if (callback != null) {
                callback.onComplete(dataSet);
            }
        }

        public interface Callback {
            void onComplete(EventsDataSet dataSet);
        }
    }

}
