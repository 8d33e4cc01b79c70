/*
 * Backs a list with one simple_list_item_1 text row per stage, showing the stage's name. The
 * stages come from a StageDataSet exactly as given, with no filtering or sorting here. A null data
 * set gives an empty list.
 */
package com.bridania.master.lineup.stage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridania.master.lineup.lineup.EventTypeFilteringManager;
import com.bridania.master.model.Stage;

import java.util.Collections;
import java.util.List;

/**
 * One row per stage name. The stages come already filtered.
 */
public class StageAdapter extends BaseAdapter {

    private final Context context;
    private final List<Stage> stages;

    public StageAdapter(Context context, StageDataSet dataSet) {
        this.context = context;
        // Keeps the data set's own list object, so later changes to stageList reach this adapter.
        this.stages = dataSet == null ? Collections.<Stage>emptyList() : dataSet.stageList;
    }

    /**
     * The filtering manager is not used; this behaves exactly like the two-argument constructor.
     */
    public StageAdapter(Context context, StageDataSet dataSet, EventTypeFilteringManager filteringManager) {
        this(context, dataSet);
    }

    @Override
    public int getCount() {
        return stages.size();
    }

    @Override
    public Stage getItem(int position) {
        return stages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the stages' own ids, not their positions.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(getItem(position).getName());
        return row;
    }
}
