/*
 * Takes a finished title search from TourWhenFragment.LoadDataTask, shows the matching events in
 * that fragment's list, and hides its empty layout.
 */
package com.bridania.master.lineup.whenwhere;

import android.view.View;

import com.bridania.master.lineup.event.EventsDataSet;

final class ShowEventsCallback implements TourWhenFragment.LoadDataTask.Callback {

    final TourWhenFragment fragment;

    ShowEventsCallback(TourWhenFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onComplete(EventsDataSet dataSet) {
        this.fragment.showEvents(dataSet);
        this.fragment.mEmptyLayout.setVisibility(View.GONE);
    }
}
