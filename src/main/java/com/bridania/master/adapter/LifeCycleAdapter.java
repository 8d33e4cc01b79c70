package com.bridania.master.adapter;

import android.widget.BaseAdapter;

/**
 * A list adapter that its fragment tells when it resumes and pauses.
 */
public abstract class LifeCycleAdapter extends BaseAdapter {

    /**
     * Empty by default; subclasses override only the callbacks they need.
     */
    public void onResume() {
    }

    public void onPause() {
    }
}
