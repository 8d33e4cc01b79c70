package com.bridania.master.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;

/**
 * An action-bar spinner whose dropdown rows are checks: a tap flips its row and reports it, and
 * leaves the spinner's selection as it was. The subclass gives the labels (getItem) and keeps the
 * checks.
 */
public abstract class ActionBarCheckedSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    public interface OnItemCheckedListener {
        void onChecked(int position, boolean isChecked);
    }

    private OnItemCheckedListener listener;

    public void setOnItemCheckedListener(OnItemCheckedListener listener) {
        this.listener = listener;
    }

    protected abstract boolean isChecked(int position);

    protected abstract void setChecked(int position, boolean checked);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner uses the same row style as ActionBarArraySpinnerAdapter.
        return ActionBarArraySpinnerAdapter.actionBarView(getItem(position), convertView, parent);
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        // A recycled row must be a CheckedTextView from this layout.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        row.setText(String.valueOf(getItem(position)));
        // Read again on every bind, so a recycled row shows the subclass's current state.
        row.setChecked(isChecked(position));
        // The row takes the tap itself, so the spinner does not select it and close.
        row.setOnClickListener(v -> {
            // Flips the subclass's state rather than the view's, then updates the subclass and the
            // view before the listener is told.
            boolean checked = !isChecked(position);
            setChecked(position, checked);
            ((CheckedTextView) v).setChecked(checked);
            if (listener != null) {
                listener.onChecked(position, checked);
            }
        });
        return row;
    }
}
