package com.bridania.master.onboarding;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridania.master.R;

import java.util.List;

/**
 * The sharing page's horizontal friends list: a name, a mark when the friend shares a location,
 * and the count of the friend's scheduled events in this app's lineup (hidden at -1).
 */
public class SharingSetupFriendsAdapter extends RecyclerView.Adapter<SharingSetupFriendsAdapter.FriendHolder> {

    private final LayoutInflater inflater;
    private final List<SharingSetupFragment.SharingFriend> friends;

    public SharingSetupFriendsAdapter(Context context, List<SharingSetupFragment.SharingFriend> friends) {
        this.inflater = LayoutInflater.from(context);
        this.friends = friends;
    }

    @Override
    public FriendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FriendHolder(inflater.inflate(R.layout.onboarding_share_friend_row, parent, false));
    }

    @Override
    public void onBindViewHolder(FriendHolder holder, int position) {
        SharingSetupFragment.SharingFriend friend = friends.get(position);
        holder.name.setText(friend.facebookFriend.name);
        holder.location.setVisibility(friend.sharingLocation ? View.VISIBLE : View.GONE);
        holder.events.setVisibility(friend.eventsScheduled == -1 ? View.GONE : View.VISIBLE);
        holder.events.setText(holder.events.getResources().getQuantityString(R.plurals.onboarding_share_friend_events,
                friend.eventsScheduled, friend.eventsScheduled));
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    static class FriendHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View location;
        final TextView events;

        FriendHolder(View row) {
            super(row);
            name = (TextView) row.findViewById(R.id.onboarding_share_friend_name);
            location = row.findViewById(R.id.onboarding_share_friend_location);
            events = (TextView) row.findViewById(R.id.onboarding_share_friend_events);
        }
    }
}
