/*
 * Binds the lineup's artists to lineup_list_item rows, each with the artist's name, list image
 * with a placeholder, and a likes view that is always hidden.
 */
package com.bridania.master.lineup.lineup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.adapter.LifeCycleAdapter;
import com.bridania.master.model.Artist;
import com.bridania.master.util.ImageLoader;

import java.util.List;

/**
 * The artist rows of the lineup.
 */
public class LineupAdapter extends LifeCycleAdapter {

    private final Context context;
    /**
     * Replaced by setData; getCount and getView read whichever list is current.
     */
    private List<Artist> artists;

    public LineupAdapter(Context context, List<Artist> artists) {
        this.context = context;
        this.artists = artists;
    }

    /**
     * Swaps in the list that later getCount and getView calls read, without copying it.
     */
    public void setData(List<Artist> artists) {
        this.artists = artists;
    }

    @Override
    public int getCount() {
        return artists.size();
    }

    @Override
    public Artist getItem(int position) {
        return artists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when there is one; a new row is inflated without attaching it to
        // the parent.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.lineup_list_item, parent, false);
        Artist artist = getItem(position);
        ((TextView) row.findViewById(R.id.lineup_list_item_name)).setText(artist.getName());
        // Hidden on every bind, so reused rows are hidden too.
        row.findViewById(R.id.lineup_list_item_likes).setVisibility(View.GONE);
        ImageLoader.loadImageWithPlaceholder(context, artist.getListViewImageUrl(),
                (ImageView) row.findViewById(R.id.lineup_list_item_image), R.drawable.list_view_default_ic);
        return row;
    }
}
