/*
 * Spinner adapter for the action bar, built on two parallel arrays: labels and the ids reported
 * for them. The closed row is drawn by the static actionBarView, which the checked spinner adapter
 * shares, and it uses the action bar's text colour; dropdown rows use the platform's plain
 * dropdown layout.
 */
package com.bridania.master.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bridania.master.theme.ThemeManager;

/**
 * Action-bar spinner entries, each with the id that a selection reports.
 */
public class ActionBarArraySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private final String[] entries;
    /**
     * Must be at least as long as entries, since the count comes from entries and position indexes
     * both.
     */
    private final int[] ids;

    public ActionBarArraySpinnerAdapter(String[] entries, int[] ids) {
        this.entries = entries;
        this.ids = ids;
    }

    @Override
    public int getCount() {
        return entries.length;
    }

    @Override
    public Object getItem(int position) {
        return entries[position];
    }

    @Override
    public long getItemId(int position) {
        return ids[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return actionBarView(getItem(position), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when given, so it must be a TextView from this same layout.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
        // Dropdown rows keep the layout's default colour; only the closed row gets the action-bar
        // colour.
        view.setText(entries[position]);
        return view;
    }

    /**
     * The closed spinner's row, in the action bar's text colour.
     */
    public static View actionBarView(Object text, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_spinner_item, parent, false));
        // String.valueOf turns null into the text "null" instead of throwing.
        view.setText(String.valueOf(text));
        // The colour is looked up from the parent's context on every call, so it follows the
        // current theme.
        view.setTextColor(ThemeManager.getActionBarTextColor(parent.getContext()));
        return view;
    }
}
