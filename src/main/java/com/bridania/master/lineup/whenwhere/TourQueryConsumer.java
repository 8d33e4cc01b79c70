/*
 * Handles each search string it receives for a TourWhenFragment. It removes the list header when
 * the query is non-empty, adds it back when the query is empty, and then filters the given events
 * by title in a LoadDataTask. It shows the matching events and hides the empty layout.
 */
package com.bridania.master.lineup.whenwhere;

import android.support.annotation.Nullable;
import android.view.View;

import com.bridania.master.lineup.event.EventsDataSet;

import io.reactivex.functions.Consumer;

import java.util.List;

final class TourQueryConsumer implements Consumer {
	private final TourWhenFragment fragment;
	private final List items;

	TourQueryConsumer(TourWhenFragment fragment, List items) {
		this.fragment = fragment;
		this.items = items;
	}

	@Override
	public final void accept(Object value) {
		// The cast assumes every emitted value is a String; any other type throws
		// ClassCastException here.
		String query = (String)value;
		if (fragment.getHeader() != null && fragment.getListView().getHeaderViewsCount() > 0 && !query.isEmpty()) {
			fragment.getListView().removeHeaderView(fragment.getHeader());
		}

		if (fragment.getHeader() != null && fragment.getListView().getHeaderViewsCount() == 0 && query.isEmpty()) {
			fragment.addHeader();
		}

		TourWhenFragment.LoadDataTask.Callback callback = new TourWhenFragment.LoadDataTask.Callback() {
			public void onComplete(@Nullable EventsDataSet eventsDataSet) {
				fragment.showEvents(eventsDataSet);
				fragment.mEmptyLayout.setVisibility(View.GONE);
			}
		};
		new TourWhenFragment.LoadDataTask(callback, query, items).execute();
	}
}
