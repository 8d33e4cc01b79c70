/*
 * Shows a list whose rows come from NowAndNextListAdapter, with the now_and_next_empty view shown
 * while the list has no rows. The adapter is told of each resume and pause.
 */
package com.bridania.master.discover.nowandnext;

import android.os.Bundle;
import android.widget.ListView;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;

/**
 * Every event on now or starting within the hour.
 */
public class NowAndNextActivity extends BaseActivity {

    private NowAndNextListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.now_and_next_activity);
        adapter = new NowAndNextListAdapter();
        ListView list = (ListView) findViewById(R.id.now_and_next_list);
        list.setEmptyView(findViewById(R.id.now_and_next_empty));
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.onResume();
    }

    @Override
    protected void onPause() {
        // The adapter is paused before the activity's own pause runs, the reverse of the order
        // used on resume.
        adapter.onPause();
        super.onPause();
    }
}
