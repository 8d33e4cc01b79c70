/*
 * Builds the Social screen's pager from the active app's preferences: news, notifications and FAQ
 * join only when their settings allow, the settings page always does, and the list is then sorted
 * and turned into one fragment page per tab. Each page carries its fragment class, a localized
 * title, the tab's enum name and, for the settings page only, an arguments bundle. The view pager
 * then keeps all built pages alive at once.
 */
package com.bridania.master.social;

import android.os.Bundle;

import com.bridania.master.R;
import com.bridania.master.adapter.SimpleFragmentPagerAdapter;
import com.bridania.master.adapter.SimpleFragmentPagerAdapter.FragmentParams;
import com.bridania.master.base.PagerActivity;
import com.bridania.master.onboarding.OnboardingListener;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.AppPreferences.SocialTab;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.push.PushTagSelectionFragment;
import com.bridania.master.social.faq.FaqCategoriesFragment;
import com.bridania.master.social.news.NotificationsFragment;
import com.bridania.master.social.news.OfficialNewsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Social tab host: news, notifications and FAQ, as the app's settings switch them on, and the
 * push settings, in the order of AppPreferences.getSocialTabSort. The settings page reports its
 * Save through OnboardingListener; here that does nothing.
 */
public class SocialTabActivity extends PagerActivity implements OnboardingListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.main_menu_social);

        // Declared final because the sorting lambda below reads it.
        final AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
        List<SocialTab> tabs = new ArrayList<>();
        if (prefs.getIncludeOfficialNews()) {
            tabs.add(SocialTab.NEWS);
        }
        if (prefs.includeNotificationsSection()) {
            tabs.add(SocialTab.NOTIFICATIONS);
        }
        if (!prefs.isFaqDisabledInSocial()) {
            tabs.add(SocialTab.FAQ);
        }
        // Added unconditionally, so the pager always has at least one page even when every
        // optional section is switched off.
        tabs.add(SocialTab.SETTINGS);
        // Lower sort values come first, and Collections.sort is stable, so tabs with equal values
        // keep the order they were added in. For example, with NEWS 2, FAQ 0 and SETTINGS 1, the
        // pages run FAQ, SETTINGS, NEWS.
        Collections.sort(tabs, (lhs, rhs) -> Integer.compare(prefs.getSocialTabSort(lhs), prefs.getSocialTabSort(rhs)));

        List<FragmentParams> pages = new ArrayList<>();
        for (SocialTab tab : tabs) {
            // There is no default branch, so a SocialTab value not listed here adds no page.
            switch (tab) {
                case NEWS:
                    // Each page gets the tab's enum name, for example "NEWS", and no arguments.
                    pages.add(new FragmentParams(OfficialNewsFragment.class, getString(R.string.AP_SOCIAL_TITLE_NEWS), tab.name(), null));
                    break;
                case NOTIFICATIONS:
                    pages.add(new FragmentParams(NotificationsFragment.class, getString(R.string.AP_SOCIAL_TITLE_NOTIFICATIONS), tab.name(), null));
                    break;
                case FAQ:
                    pages.add(new FragmentParams(FaqCategoriesFragment.class, getString(R.string.AP_SOCIAL_TITLE_FAQ), tab.name(), null));
                    break;
                case SETTINGS:
                    Bundle args = new Bundle();
                    // The settings page runs with its onboarding flag off.
                    args.putBoolean(PushTagSelectionFragment.ARG_SHOW_ONBOARDING, false);
                    // On-site tags are offered only when the app has the beacon framework enabled.
                    args.putBoolean(PushTagSelectionFragment.ARG_USE_ONSITE, prefs.hasBeaconFrameworkEnabled());
                    pages.add(new FragmentParams(PushTagSelectionFragment.class, getString(R.string.AP_SOCIAL_TITLE_SETTINGS), tab.name(), args));
                    break;
            }
        }
        setPagerAdapter(new SimpleFragmentPagerAdapter(this, pages));
        // Every page keeps its view: the settings page fills its tag list only once.
        getViewPager().setOffscreenPageLimit(pages.size());
    }

    @Override
    public void onClickNext() {
    }
}
