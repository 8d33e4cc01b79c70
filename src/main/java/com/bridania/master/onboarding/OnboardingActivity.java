package com.bridania.master.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.bridania.master.AnalyticActivity;
import com.bridania.master.R;
import com.bridania.master.SplashAppActivity;
import com.bridania.master.livestory.LiveStorySetupFragment;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.push.PushTagSelectionFragment;
import com.bridania.master.sharing.LocationShareManager;
import com.bridania.master.sharing.ScheduleShareManager;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run setup: one page per feature that is on, in a pager with no main menu. Each page
 * calls onClickNext when done; after the last one onboarding is complete and the landing
 * screen opens.
 */
public class OnboardingActivity extends AnalyticActivity implements OnboardingListener {

    private final List<Fragment> pages = new ArrayList<>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);

        AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
        // The page order is fixed: location, on-site notifications, Garmevel, social, sharing,
        // live story, then push tags. Next on the last page completes onboarding.
        pages.add(LocationSetupFragment.newInstance());
        if (prefs.hasBeaconFrameworkEnabled()) {
            pages.add(OnsiteNotificationSetupFragment.newInstance());
        }
        if (prefs.hasGarmevelFrameworkEnabled()) {
            pages.add(GarmevelSetupFragment.newInstance());
        }
        // Location and social are always added, so there are always at least two pages.
        pages.add(SocialSetupFragment.newInstance());
        if (ScheduleShareManager.isSharingScheduleAvailable() || LocationShareManager.isSharingLocationAvailable()) {
            pages.add(SharingSetupFragment.newInstance());
        }
        if (!TextUtils.isEmpty(prefs.getLiveStoryUrl())) {
            pages.add(LiveStorySetupFragment.newInstance());
        }
        if (prefs.hasPushTagsEnabled()) {
            pages.add(PushTagSelectionFragment.newInstance(true));
        }

        pager = (ViewPager) findViewById(R.id.onboarding_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each page is built once in onCreate, and the adapter hands back those same
                // instances.
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        // Every page keeps its view: the push-tag page fills its list only once.
        pager.setOffscreenPageLimit(pages.size());
    }

    @Override
    public void onClickNext() {
        // An index past the last page means every page is done.
        int next = pager.getCurrentItem() + 1;
        if (next < pages.size()) {
            pager.setCurrentItem(next);
            return;
        }
        // Onboarding is marked complete before the splash screen starts, and finish keeps Back
        // from returning here.
        PreferencesFactory.getGlobalPreferences().setOnboardingCompleted(true);
        startActivity(SplashAppActivity.getLaunchIntent(this, new Intent()));
        finish();
    }
}
