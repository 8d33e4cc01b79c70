/*
 * Feeds a date spinner with one row per schedule day. The closed spinner is drawn through
 * ActionBarArraySpinnerAdapter and the open list as plain dropdown rows. The caller reports the
 * chosen row through onDaySelected, and getSelectedDay reads that day back. getPositionOnDate
 * finds the row whose time range contains a given date.
 */
package com.bridania.master.lineup.whenwhere;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridania.master.adapter.ActionBarArraySpinnerAdapter;
import com.bridania.master.model.ScheduleDay;

import java.util.Calendar;
import java.util.List;

/**
 * The date spinner: one row per schedule day, and the day last selected.
 */
public class DaysAdapter extends BaseAdapter {

    private final List<ScheduleDay> days;
    /**
     * Starts at 0, so getSelectedDay returns the first day before any selection; with no days it
     * throws.
     */
    private int selected;

    public DaysAdapter(Context context, List<ScheduleDay> days) {
        this.days = days;
    }

    public void onDaySelected(int position) {
        selected = position;
    }

    public ScheduleDay getSelectedDay() {
        return days.get(selected);
    }

    /**
     * The position of the day that holds the date, or 0 when none does.
     */
    public int getPositionOnDate(Object unused, Calendar date) {
        // Day bounds are in seconds, so the milliseconds are divided by 1000. A day covers its
        // start inclusive to its end exclusive: start 1000 and end 87400 hold 1000 but not 87400.
        long time = date.getTimeInMillis() / 1000;
        for (int i = 0; i < days.size(); i++) {
            if (time >= days.get(i).getStart() && time < days.get(i).getEnd()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public ScheduleDay getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return ActionBarArraySpinnerAdapter.actionBarView(getItem(position).getName(), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
        row.setText(getItem(position).getName());
        return row;
    }
}
