package com.bridania.master.social.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bridania.master.R;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.proximity.ProximityManager;
import com.bridania.master.push.gcm.GCMIntentService;
import com.bridania.master.util.ClassFinder;
import com.bridania.master.view.FestImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows a dot while any notification is unread; clicking it opens the configured notification
 * activity.
 */
public class NotificationIndicatorFragment extends Fragment {

    public static final String TAG = "NotificationIndicatorFragment";
    private FestImageView innerDot;

    private FestImageView outlineDot;

    public NotificationIndicatorFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied.
        return inflater.inflate(R.layout.notification_indicator_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the unread count each time the fragment returns to the foreground.
        updateIndicator();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout indicator = (FrameLayout) view.findViewById(R.id.notification_indicator);
        innerDot = (FestImageView) view.findViewById(R.id.notification_inner_dot);
        outlineDot = (FestImageView) view.findViewById(R.id.notification_outline_dot);

        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotifications();
                // The dot is hidden at once; onResume recounts when the user comes back.
                innerDot.setVisibility(View.INVISIBLE);
                outlineDot.setVisibility(View.INVISIBLE);
            }
        });
    }

    public boolean areNotificationsRead() {
        // The cache is purged first so the count reflects notifications stored since the last
        // query.
        ModelCore.purgeCache();
        int pushUnreadCount = ModelQueries.getUnreadNotificationsCount();

        return pushUnreadCount == 0;
    }

    public void onClickNotifications() {
        Intent intent = new Intent();
        // The activity class is named in a string resource and resolved at runtime.
        Class notificationActivity = ClassFinder.findClass(getActivity(), getString(R.string.launch_notification_activity));
        intent.setClass(getContext(), notificationActivity);
        startActivity(intent);
    }

    public void updateIndicator() {
        if(areNotificationsRead()) {
            innerDot.setVisibility(View.INVISIBLE);
            outlineDot.setVisibility(View.INVISIBLE);
        } else {
            innerDot.setVisibility(View.VISIBLE);
            outlineDot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events while stopped are missed; onResume
        // covers them with a fresh count.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProximityRecievedEvent(ProximityManager.ProximityRecievedEvent event){
        updateIndicator();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushReceivedEvent(GCMIntentService.pushReceivedEvent event){
        updateIndicator();
    }
}
