package com.bridania.master.discover.nowandnext;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Builds the footer adapter once the view exists; subclasses read mAdapter only after
 * onViewCreated.
 */
public abstract class BaseNowAndNextFooterFragment extends Fragment {

    protected BaseNowAndNextFooterAdapter mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getAdapter() creates a new adapter and loader each time, so every call queries the
        // database again.
        mAdapter = getAdapter();
    }

    /**
     * Returns the now and next adapter with its matching data loader.
     */
    protected abstract BaseNowAndNextFooterAdapter getAdapter();
}
