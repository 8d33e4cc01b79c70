/*
 * Shows NotificationsFragment on its own screen, in content_frame, under the notifications title.
 */
package com.bridania.master.social.news;

import android.os.Bundle;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;

/**
 * The notifications list on its own screen, as R.string.launch_notification_activity names it.
 */
public class NotificationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.AP_SOCIAL_TITLE_NOTIFICATIONS);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new NotificationsFragment())
                    .commit();
        }
    }
}
