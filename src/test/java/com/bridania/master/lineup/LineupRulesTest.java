/*
 * Robolectric tests for the rules behind the landing screen. They check tab order and titles taken
 * from configuration, and the footer's text for packages with only past events, past and later
 * events, or only later events. They also check that the artist detail screen writes likes and
 * schedule marks that the lists and the dirty-tracking queries then read, and when a sponsor
 * banner header appears on each list. Some tests build small packages with applyJson; others load
 * the shared package and apply a second package on top.
 */
package com.bridania.master.lineup;

import static com.bridania.master.lineup.LineupHost.actionBarSpinner;
import static com.bridania.master.lineup.LineupHost.await;
import static com.bridania.master.lineup.LineupHost.fragment;
import static com.bridania.master.lineup.LineupHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.discover.nowandnext.FestNowAndNextFooterFragment;
import com.bridania.master.discover.nowandnext.NowAndNextListAdapter;
import com.bridania.master.lineup.artist.ArtistDetailActivity;
import com.bridania.master.lineup.lineup.LineupFragment;
import com.bridania.master.lineup.whatshot.WhatsHotFragment;
import com.bridania.master.lineup.whenwhere.DaysAdapter;
import com.bridania.master.lineup.whenwhere.WhenFragment;
import com.bridania.master.model.Artist;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.userdb.ArtistLike;
import com.bridania.master.userdb.ScheduledEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LineupRulesTest {

    @Test
    public void theLandingTabsFollowTheConfiguredOrderAndTitlesAndLeaveRemovedTabsOut() {
        // Removing Where leaves three tabs. Sort position 0 puts What's Hot first, and the times
        // tab is renamed "Schedule".
        LineupHost.configure(R.bool.AP_REMOVE_WHERE, true, R.integer.AP_LINEUP_SORT_WHATS_HOT, 0,
                R.string.AP_LINEUP_TITLE_TIMES, "Schedule");
        PagerAdapter pages = LineupHost.launch().get().getViewPager().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) {
            titles.add(pages.getPageTitle(i).toString());
        }
        assertEquals(Arrays.asList("What's Hot", "Lineup", "Schedule"), titles);
    }

    @Test
    public void theFooterSaysWhenTheFestivalIsOverOrNothingIsOnAndStaysEmptyBeforeIt() {
        // Offsets in seconds from now: one event ended an hour ago, and one starts a day ahead and
        // runs an hour.
        String past = event(1, -7200, -3600);
        String tomorrow = event(2, 86400, 90000);
        // Only past events gives the "over" text, past plus later events gives "nothing on", and
        // only later events leaves the text hidden, so footerText returns null.
        assertEquals("The festival is over. See you next year!", footerText(past));
        assertEquals("No shows on right now", footerText(past + "," + tomorrow));
        assertEquals(null, footerText(tomorrow));
    }

    /**
     * Written with ": " so LineupHost's pattern shifts the times.
     */
    private static String event(long id, long start, long end) {
        return "{\"EventId\": " + id + ", \"EventTitle\": \"Event " + id + "\", \"StartTime\": " + start
                + ", \"EndTime\": " + end + ", \"StageId\": 1, \"ArtistId\": 1}";
    }

    /** The footer's text for a package of the events, or null when the footer shows nothing. */
    private static String footerText(String events) {
        // The app database is rebuilt on each call so events from the previous call don't remain.
        DatabaseFactory.getAppDatabase().dropAndCreateDatabase();
        LineupHost.applyJson("{\"Events\": [" + events + "]}");
        View footer = fragment(LineupHost.launch().get(), FestNowAndNextFooterFragment.class).getView();
        // In every case checked here the card pager is gone.
        assertEquals(View.GONE, footer.findViewById(R.id.now_and_next_view_pager).getVisibility());
        TextView text = (TextView) footer.findViewById(R.id.now_and_next_finished_text);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void theDetailScreenWritesLikesAndSchedulesWhereTheListsAndTheUploadReadThem() throws Exception {
        LineupHost.applyPackage("/lineup/package.json");
        Context context = RuntimeEnvironment.getApplication();
        // Opens artist 1 focused on event 105. Its two events are listed, and row 1 (event 105)
        // has the marked background.
        ArtistDetailActivity detail = Robolectric.buildActivity(ArtistDetailActivity.class,
                ArtistDetailActivity.createEventIntent(context, 1, 105)).setup().get();
        ListView events = (ListView) detail.findViewById(R.id.artist_detail_events);
        assertEquals(2, events.getCount());
        assertEquals(context.getResources().getColor(R.color.artist_detail_marked_event),
                ((ColorDrawable) events.getAdapter().getView(1, null, events).getBackground()).getColor());

        // Clicking row 0 schedules event 101. It is stamped with a time within a minute of now,
        // marked dirty, and the artist model then reports it as scheduled.
        events.performItemClick(null, 0, 0);
        ScheduledEvent scheduled = new ScheduledEvent(101);
        assertTrue(scheduled.isScheduled());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - scheduled.getScheduledTime()) < 60);
        assertEquals(Collections.singletonList(101L), ScheduledEvent.getDirtyEvents(DatabaseFactory.getUserDatabase()));
        assertTrue(((Artist) ModelCore.getCore().requestModel(Model.ModelType.ARTIST, 1)).isScheduled());
        // A package update leaves the user's schedule as it is.
        LineupHost.applyPackage("/lineup/package.json");
        assertEquals(context.getResources().getColor(R.color.lineup_list_item_scheduled), nowAndNextColor(detail));
        // Clearing the dirty flag makes the next click's unschedule the only pending change.
        scheduled.clearDirty();
        assertTrue(ScheduledEvent.getDirtyEvents(DatabaseFactory.getUserDatabase()).isEmpty());

        events.performItemClick(null, 0, 0);
        assertFalse(new ScheduledEvent(101).isScheduled());
        assertEquals(context.getResources().getColor(R.color.lineup_list_item_not_scheduled), nowAndNextColor(detail));
        assertEquals(Collections.singletonList(101L), ScheduledEvent.getDirtyEvents(DatabaseFactory.getUserDatabase()));

        CheckBox like = (CheckBox) detail.findViewById(R.id.artist_detail_like);
        like.performClick();
        assertTrue(new ArtistLike(1).isLiked());
        assertEquals(Collections.singletonList(1L), ArtistLike.getLikedArtists(DatabaseFactory.getUserDatabase()));
        // After a second click the artist is no longer liked, but it stays dirty so the unlike is
        // still recorded.
        like.performClick();
        assertTrue(ArtistLike.getLikedArtists(DatabaseFactory.getUserDatabase()).isEmpty());
        assertEquals(Collections.singletonList(1L), ArtistLike.getDirtyArtists(DatabaseFactory.getUserDatabase()));
    }

    /** The title colour of the first Now & Next row, the running Avengers Panel. */
    private static int nowAndNextColor(Context context) {
        // A fresh adapter built against the activity context reads the current schedule.
        View row = new NowAndNextListAdapter().getView(0, null, new ListView(context));
        return ((TextView) row.findViewById(R.id.event_list_item_name)).getCurrentTextColor();
    }

    @Test
    public void withSponsorsEachListHasABannerAndRowsUnderItStillOpenAndScrollRight() {
        LineupHost.applyPackage("/lineup/package.json");
        // The second package turns on the sponsor feature and adds two sponsors with empty image
        // URLs. It also resets LineupHost.now, though the artists' times were already shifted.
        LineupHost.applyJson("{\"Settings\": {\"Features\": {\"LineupSponsorsEnabled\": true}},"
                + " \"Sponsors\": [{\"SponsorId\": 1, \"SponsorImageUrl\": \"\"}, {\"SponsorId\": 2, \"SponsorImageUrl\": \"\"}]}");
        LineupTabActivity activity = LineupHost.launch().get();
        ListView lineup = fragment(activity, LineupFragment.class).getListView();
        await("artists", () -> lineup.getCount() > 1);
        assertEquals(1, lineup.getHeaderViewsCount());
        // With the banner as header 0, position 4 is Babs Tarr, artist 3.
        lineup.performItemClick(null, 4, lineup.getItemIdAtPosition(4));
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getLongExtra("artist_id", -1));

        activity.getViewPager().setCurrentItem(1);
        ListView times = fragment(activity, WhenFragment.class).getListView();
        await("events", () -> times.getCount() > 1);
        assertEquals(1, times.getHeaderViewsCount());
        Spinner days = actionBarSpinner(activity.getWindow().getDecorView(), DaysAdapter.class);
        days.setSelection(days.getCount() - 1);
        await("the last day", () -> times.getSelectedItemPosition() > 0);
        // The header does not shift which row the day spinner selects.
        assertEquals("Critical Role Live | Main Stage", rows(times).get(times.getSelectedItemPosition()));
        // A search takes the banner out; the day spinner still follows the day scrolled to the top.
        LineupHost.settle(() -> false, 600);
        ((SearchView) fragment(activity, WhenFragment.class).getView().findViewById(R.id.search_view)).setQuery("e", false);
        // The search drops the banner header and leaves out the Tarr Drawing Hour row.
        await("the search", () -> times.getHeaderViewsCount() == 0 && !rows(times).contains("Tarr Drawing Hour | Arena"));
        // Scrolling by the gap between child 3 and child 0 brings a later row to the top, and the
        // day spinner follows to item 1.
        times.scrollListBy(times.getChildAt(3).getTop() - times.getChildAt(0).getTop());
        assertEquals(1, actionBarSpinner(activity.getWindow().getDecorView(), DaysAdapter.class).getSelectedItemPosition());

        activity.getViewPager().setCurrentItem(3);
        LineupHost.settle(() -> false, 200);
        ListView whatsHot = fragment(activity, WhatsHotFragment.class).getListView();
        await("most liked", () -> whatsHot.getCount() > 1);
        assertEquals(1, whatsHot.getHeaderViewsCount());
        // Position 1, just under the banner, is the top-ranked artist 1.
        whatsHot.performItemClick(null, 1, whatsHot.getItemIdAtPosition(1));
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getLongExtra("artist_id", -1));
    }

    @Test
    public void listsBuiltBeforeTheBannerWasTurnedOnResumeWithoutOne() {
        LineupHost.applyPackage("/lineup/package.json");
        // Sponsors exist, but the feature is off when the lists are built.
        LineupHost.applyJson("{\"Sponsors\": [{\"SponsorId\": 1, \"SponsorImageUrl\": \"\"}]}");
        ActivityController<LineupTabActivity> controller = LineupHost.launch();
        LineupHost.applyJson("{\"Settings\": {\"Features\": {\"LineupSponsorsEnabled\": true}}}");
        // Turning the feature on and then pausing and resuming does not add a header to the lists
        // already built.
        controller.pause().resume();
        assertEquals(0, fragment(controller.get(), WhenFragment.class).getListView().getHeaderViewsCount());
    }
}
