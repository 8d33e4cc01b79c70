/*
 * Backs a list of push tags held in the fragment's data set. Count, items and ids come straight
 * from its tag list, and each row shows the tag's name and its registered state. A tap flips the
 * tag's registered flag in memory, then calls the click callback.
 */
package com.bridania.master.push;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.model.PushTag;
import com.bridania.master.view.FestToggle;

/**
 * One row per push tag: its display name (without the master app's prefix when the set uses
 * one) and a toggle showing whether it is registered. A row tap flips the registration.
 */
public class PushTagAdapter extends BaseAdapter {
    private final PushTagSelectionFragment fragment;
    private final PushTagSelectionFragment.UrbanAirshipTagDataSet tags;
    private final PushTagSelectionFragment.OnTagItemClick clickCallback;

    public PushTagAdapter(PushTagSelectionFragment fragment, PushTagSelectionFragment.UrbanAirshipTagDataSet tags,
                          PushTagSelectionFragment.OnTagItemClick clickCallback) {
        this.fragment = fragment;
        this.tags = tags;
        this.clickCallback = clickCallback;
    }

    @Override
    public int getCount() {
        return tags.tagList.size();
    }

    @Override
    public PushTag getItem(int position) {
        return tags.tagList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the list hands back no view to reuse.
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.push_tag_row, parent, false);
        }
        final PushTag tag = getItem(position);
        String name = tag.getDisplayName();
        // The prefix is stripped only when the set uses one and the name starts with it. With
        // prefix "app_", "app_news" shows as "news", while "news" stays as it is.
        if (tags.usePreffix && name.startsWith(tags.preffix)) {
            name = name.substring(tags.preffix.length());
        }
        ((TextView) convertView.findViewById(R.id.push_tag_row_name)).setText(name);
        ((FestToggle) convertView.findViewById(R.id.push_tag_row_toggle)).setChecked(tag.isRegistered());
        // A new listener is set on every bind, so a recycled row flips the tag now at this
        // position, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tag.setRegistered(!tag.isRegistered());
                clickCallback.onClick();
            }
        });
        return convertView;
    }
}
