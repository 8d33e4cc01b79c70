package com.bridania.master.base;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bridania.master.R;

/**
 * A tab strip over a ViewPager in the content frame, with a footer container under the pager.
 */
public class PagerActivity extends BaseActivity {
    private ViewPager viewPager;
    private TabLayout tabStrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager layout goes into the content frame, so the drawers from BaseActivity stay
        // around it.
        setContentView(R.layout.base_pager_activity);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabStrip = (TabLayout) findViewById(R.id.tab_strip);
        // The strip follows the adapter and its page titles.
        tabStrip.setupWithViewPager(viewPager);
        // The options menu follows the page shown.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                supportInvalidateOptionsMenu();
            }
        });
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
    }

    public void setSelectedNavigationIndex(int index) {
        // Call this after setPagerAdapter. With no adapter the pager has no item to select and
        // this has no effect.
        viewPager.setCurrentItem(index);
    }

    public void setTabStripVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the pager takes the strip's space.
        tabStrip.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
