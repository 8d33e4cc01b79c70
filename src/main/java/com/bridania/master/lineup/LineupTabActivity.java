package com.bridania.master.lineup;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridania.master.R;
import com.bridania.master.adapter.SimpleFragmentPagerAdapter;
import com.bridania.master.base.PagerActivity;
import com.bridania.master.discover.nowandnext.FestNowAndNextFooterFragment;
import com.bridania.master.lineup.lineup.LineupFragment;
import com.bridania.master.lineup.whatshot.WhatsHotFragment;
import com.bridania.master.lineup.whenwhere.TourWhenFragment;
import com.bridania.master.lineup.whenwhere.WhenFragment;
import com.bridania.master.lineup.whenwhere.WhereFragment;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.AppPreferences.LineupTab;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.social.news.NotificationIndicatorFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The landing screen: the lineup tabs in their configured order and titles, less the removed
 * ones, with the Now & Next footer and the unread dot under the pager.
 */
public class LineupTabActivity extends PagerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
        boolean tour = PreferencesFactory.getGlobalPreferences().getAppMode() == GlobalPreferences.AppMode.FEST_TOUR;

        // An EnumMap iterates its keys in enum order, which is the starting order for the sort.
        Map<LineupTab, Class<? extends Fragment>> pages = new EnumMap<>(LineupTab.class);
        if (!prefs.getShouldRemoveLineup()) {
            pages.put(LineupTab.LINEUP, LineupFragment.class);
        }
        // Times is always present; tour mode only swaps its fragment.
        pages.put(LineupTab.TIMES, tour ? TourWhenFragment.class : WhenFragment.class);
        if (!prefs.getShouldRemoveWhere()) {
            pages.put(LineupTab.STAGES, WhereFragment.class);
        }
        if (!prefs.getShouldRemoveWhatsHot()) {
            pages.put(LineupTab.WHATS_HOT, WhatsHotFragment.class);
        }
        List<LineupTab> tabs = new ArrayList<>(pages.keySet());
        // Collections.sort is stable, so tabs with equal positions keep enum order.
        Collections.sort(tabs, (a, b) -> Integer.compare(prefs.getLineupTabSort(a), prefs.getLineupTabSort(b)));
        List<SimpleFragmentPagerAdapter.FragmentParams> params = new ArrayList<>();
        // The enum name serves as each page's tag.
        for (LineupTab tab : tabs) {
            // What's Hot and Stages read their arguments without a null check.
            params.add(new SimpleFragmentPagerAdapter.FragmentParams(pages.get(tab), prefs.getLineupTabTitle(tab),
                    tab.name(), new Bundle()));
        }
        setPagerAdapter(new SimpleFragmentPagerAdapter(this, params));

        // Only on first creation; after a recreation the fragment manager restores these, and
        // adding them again would show them twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pager_footer, new FestNowAndNextFooterFragment())
                    .add(R.id.pager_footer_indicator, new NotificationIndicatorFragment(), NotificationIndicatorFragment.TAG)
                    .commit();
        }
    }
}
