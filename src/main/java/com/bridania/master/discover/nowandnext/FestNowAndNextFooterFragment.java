/*
 * Shows the now-and-next footer: an auto-paging strip of event cards, or an info line when nothing
 * is on or the festival is over. onViewCreated builds the adapter and binds it to the pager. Each
 * onResume reloads stale data, then sets pager visibility and paging, then the info text; onPause
 * stops paging. A click on any card opens NowAndNextActivity.
 */
package com.bridania.master.discover.nowandnext;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridania.master.R;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.discover.NowAndNextUtils;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.util.TimeUtils;
import com.bridania.master.view.AutoScrollViewPager;
import com.bridania.master.view.FestTextView;

public class FestNowAndNextFooterFragment extends BaseNowAndNextFooterFragment {

    private static final String TAG = "FestNowAndNextFooterFragment";

    private AutoScrollViewPager pager;
    private FestTextView infoText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.now_and_next_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = getAdapter();
        infoText = (FestTextView) view.findViewById(R.id.now_and_next_finished_text);
        pager = (AutoScrollViewPager) view.findViewById(R.id.now_and_next_view_pager);
        // The paging interval comes from an integer resource.
        pager.setPagingInterval(getResources().getInteger(R.integer.AP_NOW_AND_NEXT_SPEED));
        pager.setAdapter(mAdapter);
    }

    @Override
    protected BaseNowAndNextFooterAdapter getAdapter() {

        return new FestNowAndNextFooterAdapter(new FestNowAndNextFooterDataLoader(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), NowAndNextActivity.class);
                        startActivity(intent);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh must come first so that isEmpty in the two setup calls sees the reloaded
        // list.
        mAdapter.refreshDataIfNeeded();
        setupNowAndNext();
        setupNowAndNextInfoTextView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paging stops while the fragment is not resumed; onResume starts it again only if the
        // pager is shown.
        pager.stopPaging();
    }

    protected void setupNowAndNext() {

        // Hide the pager when there are no events or the festival hasn't started yet
        if (mAdapter.isEmpty() || NowAndNextUtils.isCurrentTimePreFestival()) {
            pager.setVisibility(View.GONE);
            pager.stopPaging();
        } else {
            pager.setVisibility(View.VISIBLE);
            pager.startPaging();
        }
    }

    protected void setupNowAndNextInfoTextView() {

        long now = TimeUtils.getCurrentUserTimeAsFestivalTime();

        try {

            long festivalEnd = ModelQueries.getFestEnd(DatabaseFactory.getAppDatabase());

            // Three outcomes: an empty list during the festival shows the no-shows text; now at or
            // after the festival end shows the finished text; anything else, including the
            // pre-festival period, hides it. With now equal to festivalEnd, the second branch is
            // taken even if events remain.
            if (mAdapter.isEmpty() && !NowAndNextUtils.isCurrentTimePreFestival() && now < festivalEnd) {

                setNothingHappeningText();
                infoText.setVisibility(View.VISIBLE);

            } else if (now >= festivalEnd && !NowAndNextUtils.isCurrentTimePreFestival()) {

                setFinishedText();
                infoText.setVisibility(View.VISIBLE);

            } else {

                infoText.setVisibility(View.GONE);
            }

        } catch (IllegalStateException e) {
            // If reading the festival end throws IllegalStateException, the info text is hidden.
            infoText.setVisibility(View.GONE);
        }
    }


    protected void setFinishedText() {

        String text = getString(R.string.now_playing_fest_over);

        // The text is replaced only when the resource string is non-empty; the caller still makes
        // the view visible.
        if (text != null && !text.isEmpty()) {
            infoText.setText(text);
        }
    }

    protected void setNothingHappeningText() {

        String text = getString(R.string.now_playing_no_shows);

        if (text != null && !text.isEmpty()) {
            infoText.setText(text);
        }
    }
}
