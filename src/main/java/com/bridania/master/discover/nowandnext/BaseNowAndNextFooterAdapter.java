package com.bridania.master.discover.nowandnext;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bridania.master.model.Event;

public abstract class BaseNowAndNextFooterAdapter extends PagerAdapter {

    protected BaseNowAndNextFooterDataLoader mDataLoader;

    public BaseNowAndNextFooterAdapter(BaseNowAndNextFooterDataLoader dataLoader) {
        mDataLoader = dataLoader;
    }

    @Override
    public int getCount() {
        // A missing loader reports -1 rather than 0, so isEmpty() is false in that case; callers
        // that test for no events must not rely on it alone.
        return (mDataLoader != null) ? mDataLoader.mEventList.size() : -1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the inflated view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    protected boolean isEmpty() {
        return (getCount() == 0);
    }

    /**
     * Indexes past the end yield null instead of throwing; negative indexes are not guarded.
     */
    protected Event getEvent(int index) {
        return (index < mDataLoader.mEventList.size()) ? mDataLoader.mEventList.get(index) : null;
    }

    /**
     * When visible calls for now and next search for a list of events. If data is non existing or
     * invalid refreshes the data and updates ui.
     */
    public abstract void refreshDataIfNeeded();
}
