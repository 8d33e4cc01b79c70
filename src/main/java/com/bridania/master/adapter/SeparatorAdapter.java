package com.bridania.master.adapter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridania.master.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts label rows between its rows where the factories ask for one.
 * The rows are rebuilt whenever the wrapped adapter changes.
 */
public class SeparatorAdapter<T> extends BaseAdapter {

    /**
     * Decides the label row that goes before an item.
     */
    public interface LabelFactory<T> {
        /**
         * @param previous the item before, or null for the first
         * @return the label to put before current, or null for none
         */
        String getLabel(T previous, T current);
    }

    private final ListAdapter wrapped;
    private final List<LabelFactory<T>> factories;
    /** Each row: a String label, or the Integer position of a wrapped row. */
    private final List<Object> rows = new ArrayList<>();

    public SeparatorAdapter(ListAdapter wrapped, List<LabelFactory<T>> factories) {
        this.wrapped = wrapped;
        this.factories = factories;
        // Relays the wrapped adapter's changes, and notifyDataSetChanged rebuilds the rows before
        // observers hear.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        // The rows must exist before the list first asks for getCount.
        buildRows();
    }

    @SuppressWarnings("unchecked")
    private void buildRows() {
        rows.clear();
        // A null previous lets a factory label the first item.
        T previous = null;
        for (int i = 0; i < wrapped.getCount(); i++) {
            T current = (T) wrapped.getItem(i);
            // Each factory may add one label, so an item can get several labels before it, in
            // factory order. For example, with items A and B and a factory that labels a change of
            // day, the rows could be "Mon", 0, "Tue", 1.
            for (LabelFactory<T> factory : factories) {
                String label = factory.getLabel(previous, current);
                if (label != null) {
                    rows.add(label);
                }
            }
            // The wrapped position is stored as an Integer, which is how it differs from a String
            // label.
            rows.add(i);
            previous = current;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds first, so observers read the new count and rows.
        buildRows();
        super.notifyDataSetChanged();
    }

    /** The wrapped position of a row, or -1 for a label row or a position past the end. */
    private int wrappedPosition(int position) {
        // A position past the end counts as a label here and gets no wrapped item.
        Object row = position < rows.size() ? rows.get(position) : null;
        return row instanceof Integer ? (Integer) row : -1;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        int i = wrappedPosition(position);
        return i < 0 ? null : wrapped.getItem(i);
    }

    @Override
    public long getItemId(int position) {
        int i = wrappedPosition(position);
        return i < 0 ? -1 : wrapped.getItemId(i);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Label rows cannot be clicked, so not every row is enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int i = wrappedPosition(position);
        return i >= 0 && wrapped.isEnabled(i);
    }

    @Override
    public int getViewTypeCount() {
        // Adds one type for labels, with the index just past the wrapped types: with 2 wrapped
        // types, labels are type 2.
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int i = wrappedPosition(position);
        return i < 0 ? wrapped.getViewTypeCount() : wrapped.getItemViewType(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int i = wrappedPosition(position);
        if (i >= 0) {
            return wrapped.getView(i, convertView, parent);
        }
        // Any convertView here has the label type, so it came from this method and is a TextView.
        TextView label = (TextView) convertView;
        if (label == null) {
            label = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // The background is set only on inflation, and recycled labels keep it.
            label.setBackgroundResource(R.color.separator_background);
        }
        label.setText((String) rows.get(position));
        return label;
    }
}
