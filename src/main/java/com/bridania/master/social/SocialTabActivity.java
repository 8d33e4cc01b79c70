package com.bridania.master.social;

import android.os.Bundle;

import com.bridania.master.R;
import com.bridania.master.adapter.SimpleFragmentPagerAdapter;
import com.bridania.master.adapter.SimpleFragmentPagerAdapter.FragmentParams;
import com.bridania.master.base.PagerActivity;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.AppPreferences.SocialTab;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.social.faq.FaqCategoriesFragment;
import com.bridania.master.social.news.NotificationsFragment;
import com.bridania.master.social.news.OfficialNewsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Social tab host: news, notifications and FAQ, as the app's settings switch them on, in the
 * order of AppPreferences.getSocialTabSort.
 */
public class SocialTabActivity extends PagerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.main_menu_social);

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
        Collections.sort(tabs, (lhs, rhs) -> Integer.compare(prefs.getSocialTabSort(lhs), prefs.getSocialTabSort(rhs)));

        List<FragmentParams> pages = new ArrayList<>();
        for (SocialTab tab : tabs) {
            switch (tab) {
                case NEWS:
                    pages.add(new FragmentParams(OfficialNewsFragment.class, getString(R.string.AP_SOCIAL_TITLE_NEWS), tab.name(), null));
                    break;
                case NOTIFICATIONS:
                    pages.add(new FragmentParams(NotificationsFragment.class, getString(R.string.AP_SOCIAL_TITLE_NOTIFICATIONS), tab.name(), null));
                    break;
                case FAQ:
                    pages.add(new FragmentParams(FaqCategoriesFragment.class, getString(R.string.AP_SOCIAL_TITLE_FAQ), tab.name(), null));
                    break;
            }
        }
        setPagerAdapter(new SimpleFragmentPagerAdapter(this, pages));
    }
}
