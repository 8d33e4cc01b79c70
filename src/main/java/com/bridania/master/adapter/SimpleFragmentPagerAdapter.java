/*
 * Pager adapter that builds one fragment per FragmentParams entry from its class and arguments and
 * titles each page from the entry. Tags let callers find a page's index, and titles can be changed
 * in place.
 */
package com.bridania.master.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per FragmentParams: its fragment class with its arguments, titled by its title.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final List<FragmentParams> params;

    public SimpleFragmentPagerAdapter(FragmentActivity activity, List<FragmentParams> params) {
        super(activity.getSupportFragmentManager());
        this.context = activity;
        this.params = params;
    }

    @Override
    public Fragment getItem(int position) {
        FragmentParams p = params.get(position);
        // FragmentPagerAdapter calls this only when the fragment for that position is not already
        // in the manager, so the arguments apply to new instances only.
        return Fragment.instantiate(context, p.cls.getName(), p.args);
    }

    @Override
    public int getCount() {
        return params.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return params.get(position).title;
    }

    /**
     * The index of the first page with this tag, or -1.
     */
    public int getPosition(String tag) {
        for (int i = 0; i < params.size(); i++) {
            // First match wins; with duplicate tags, later pages are never found.
            if (params.get(i).tag.equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    public void setTabTitle(FragmentParams page, String title) {
        // Only changes the stored title; nothing here tells the pager to redraw its titles.
        page.title = title;
    }

    public static class FragmentParams {
        final Class<? extends Fragment> cls;
        /**
         * The one field that is not final, so setTabTitle can rename a page after the adapter is
         * built.
         */
        String title;
        final String tag;
        final Bundle args;

        public FragmentParams(Class<? extends Fragment> cls, String title, String tag, Bundle args) {
            this.cls = cls;
            this.title = title;
            this.tag = tag;
            this.args = args;
        }
    }
}
