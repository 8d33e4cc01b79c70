/*
 * Lists stages, sorted alphabetically or by the default order depending on a preference, and
 * restricted by the event-type filter given in the fragment arguments. load() picks one of six
 * Stage queries. onReady() shows the stages and installs a search box that filters the loaded
 * stages by name on the UI thread at each keystroke, without delay. showStages() builds a new
 * StageAdapter each time, passing the filter manager only while filtering.
 */
package com.bridania.master.lineup.whenwhere;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.bridania.master.lineup.lineup.EventTypeFilteringManager;
import com.bridania.master.lineup.stage.StageAdapter;
import com.bridania.master.lineup.stage.StageDataSet;
import com.bridania.master.model.Stage;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.preferences.PreferencesFactory;

import java.util.ArrayList;
import java.util.List;

public class WhereFragment extends BaseWhenWhereFragment {

    private EventTypeFilteringManager filterManager;

	public static final String TAG = "WhereFragment";
	
	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Arguments are read without a null check, so this fragment must be created with an
        // arguments Bundle.
        long[] eventTypeFilterIds = getArguments().getLongArray("event_type_filter_ids");
        String eventFilterType = getArguments().getString("event_filter_type");

        filterManager = new EventTypeFilteringManager(eventTypeFilterIds, eventFilterType);

        // getDataSetName and load both read filterManager, so it is set before
        // super.onViewCreated.
        setEventTypeFilterManager(filterManager);

        super.onViewCreated(view, savedInstanceState);

        if (!mHasShownProgressSpinner) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public String getDataSetName() {
    	if(filterManager.isFiltering()) {
    		return "Where " + filterManager.getIdListString();
    	} else {
    		return "Where";
    	}
    }

	@Override
	public DataSet load() {
		StageDataSet stages = new StageDataSet();

		// The sort preference is read on every load, so a change applies at the next load.
		if (PreferencesFactory.getActiveAppPreferences().hasStagesSortedAlphabetically()) {
			//Load stages from DB with event filters applied
			if (filterManager.isFiltering()) {
				if (filterManager.isIncluding()) {
					stages.stageList = Stage.getSortedStagesWithEventTypeIdsAlphabetically(filterManager.getIdListString());
				} else {
					stages.stageList = Stage.getSortedStagesWithoutEventTypeIdsAlphabetically(filterManager.getIdListString());
				}
			//No event filters applied. Build stages without checking association with filters.
			} else {
				stages.stageList = Stage.getSortedStagesByName();
			}
		} else {
			if (filterManager.isFiltering()) {
				if (filterManager.isIncluding()) {
					stages.stageList = Stage.getSortedStagesWithEventTypeIds(filterManager.getIdListString());
				} else {
					stages.stageList = Stage.getSortedStagesNotWithEventTypeIds(filterManager.getIdListString());
				}
			} else {
				stages.stageList = Stage.getSortedStages();
			}
		}

		return stages;
	}

	@Override
	public void onReady(DataSet data) {		
		try {
			if (getActivity() == null) return;
			
			mProgressBar.setVisibility(View.GONE);
			mHasShownProgressSpinner = true;
			
			showStages(data);
			
			// Searches filter this loaded list, so deleting characters brings stages back.
			final List<Stage> stageList = ((StageDataSet)data).stageList;
			final SearchView searchView = getSearchView();
			if(stageList.size() == 0) {
				mEmptyLayout.setVisibility(View.VISIBLE);
			} else {
			    searchView.setVisibility(View.VISIBLE);
			}
			
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		        @Override
		        public boolean onQueryTextSubmit(String query) {
		            return false;
		        }

		        @Override
		        public boolean onQueryTextChange(String s) {
		    		// The header is removed while a query is typed and added back once the query
		    		// is cleared, checking the list's current header count first.
		    		if (!(getHeader() == null || getListView().getHeaderViewsCount() <= 0 || s.isEmpty())) {
		    			getListView().removeHeaderView(getHeader());
		    			
	    			}
		    		if (!(getHeader() == null || getListView().getHeaderViewsCount() != 0 || !s.isEmpty())) {
		    			addHeader();
	    			}
		    		
		    		List<Stage> stageListSubset = new ArrayList<Stage>();
		    		for (Stage stage : stageList) {
		    			// A case-insensitive substring test; an empty query keeps every stage.
		    			if((stage.getName().toLowerCase()).contains(s.toLowerCase())) {
		    				stageListSubset.add(stage);
		    			}
		    		}
		    		
		    		StageDataSet stageDataSet = new StageDataSet();
		    		stageDataSet.stageList = stageListSubset;
		    		
		    		showStages(stageDataSet);
					// The empty layout is hidden even when no stage matches the query.
					mEmptyLayout.setVisibility(View.GONE);
		            return false;
		        }
		    });
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void showStages(DataSet data) {
		StageDataSet stageData = null;
		// Null data reaches the adapter as null stage data.
		if(data != null) {
			stageData = (StageDataSet) data;
		}
		if (filterManager.isFiltering()) {
			setListAdapter(new StageAdapter(getActivity(), stageData, filterManager));
		} else {
			setListAdapter(new StageAdapter(getActivity(), stageData));
		}
	}

}
