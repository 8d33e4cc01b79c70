/*
 * Lists the filterable event types by name in an action-bar spinner and keeps each type's check in
 * the event preferences, keyed by type id.
 */
package com.bridania.master.lineup.lineup;

import android.content.Context;

import com.bridania.master.adapter.ActionBarCheckedSpinnerAdapter;
import com.bridania.master.model.FilterableType;
import com.bridania.master.preferences.PreferencesFactory;

import java.util.List;

/**
 * The lineup's type filter: one check per event type, kept in the event store.
 */
public class EventTypeSpinnerAdapter extends ActionBarCheckedSpinnerAdapter {

    private final List<FilterableType> types;

    public EventTypeSpinnerAdapter(Context context, EventTypeDataSetLoader.EventTypeDataSet dataSet) {
        // Keeps the data set's own list, so types added to it later show here.
        this.types = dataSet.filterableTypes;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int position) {
        return types.get(position).getName();
    }

    @Override
    public long getItemId(int position) {
        return types.get(position).getId();
    }

    @Override
    protected boolean isChecked(int position) {
        // Read from the preferences on each call, so the check shows the saved state rather than a
        // copy held here.
        return PreferencesFactory.getEventPreferences().isFilterOn(getItemId(position));
    }

    @Override
    protected void setChecked(int position, boolean checked) {
        PreferencesFactory.getEventPreferences().setFilterOn(getItemId(position), checked);
    }
}
