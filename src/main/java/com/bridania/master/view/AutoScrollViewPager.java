package com.bridania.master.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that, once started, moves to the next page (wrapping round) at each interval until
 * it is stopped.
 */
public class AutoScrollViewPager extends ViewPager {
    private int interval;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                // Wraps round: with 3 pages, page 2 moves to 0.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
            }
            // Reposted even with no pages, so paging carries on once the adapter fills; with
            // interval 0 it reposts at once.
            postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingInterval(int millis) {
        interval = millis;
    }

    public void startPaging() {
        // Removing first keeps repeated starts from stacking several steps.
        stopPaging();
        postDelayed(step, interval);
    }

    public void stopPaging() {
        removeCallbacks(step);
    }
}
