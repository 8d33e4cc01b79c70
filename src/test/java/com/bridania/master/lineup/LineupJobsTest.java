/*
 * Robolectric tests that drive the lineup landing against the shifted test package. Each test
 * starts from the package applied in @Before and launches LineupTabActivity through LineupHost. It
 * then switches pager pages, waits for list counts and compares flattened row texts. They also
 * check the search, type, day and list spinner filters, tour mode, the grid, and the Now & Next
 * footer and list, along with the extras in each started intent. Three tests destroy the activity
 * while a search or load may still be running; two have no assertions and pass if the following
 * settle throws nothing. Expected days and times are computed from LineupHost.now because the
 * package's times are offsets from it.
 */
package com.bridania.master.lineup;

import static com.bridania.master.lineup.LineupHost.actionBarSpinner;
import static com.bridania.master.lineup.LineupHost.await;
import static com.bridania.master.lineup.LineupHost.fragment;
import static com.bridania.master.lineup.LineupHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TableRow;

import com.bridania.master.R;
import com.bridania.master.adapter.ActionBarArraySpinnerAdapter;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.discover.nowandnext.FestNowAndNextFooterAdapter;
import com.bridania.master.discover.nowandnext.FestNowAndNextFooterDataLoader;
import com.bridania.master.discover.nowandnext.FestNowAndNextFooterFragment;
import com.bridania.master.discover.nowandnext.NowAndNextActivity;
import com.bridania.master.grid.GridViewActivity;
import com.bridania.master.lineup.event.EventTimeSeparatorFactory;
import com.bridania.master.lineup.event.TourEventDetailActivity;
import com.bridania.master.lineup.artist.ArtistDetailActivity;
import com.bridania.master.lineup.lineup.EventTypeSpinnerAdapter;
import com.bridania.master.lineup.lineup.LineupFragment;
import com.bridania.master.lineup.whatshot.WhatsHotFragment;
import com.bridania.master.lineup.whenwhere.DaysAdapter;
import com.bridania.master.lineup.whenwhere.TourWhenFragment;
import com.bridania.master.lineup.whenwhere.WhenFragment;
import com.bridania.master.lineup.whenwhere.WhereFragment;
import com.bridania.master.model.ScheduleDay;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.theme.ThemeManager;
import com.bridania.master.userdb.ArtistLike;
import com.bridania.master.view.AutoScrollViewPager;
import com.bridania.master.web.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LineupJobsTest {

    /**
     * Runs before each test, so any configure call in a test comes after the package has been
     * applied.
     */
    @Before
    public void applyPackage() {
        LineupHost.applyPackage("/lineup/package.json");
    }

    @Test
    public void lineupListsArtistsAToZUnderLettersSearchesFiltersByTypeAndOpensAnArtist() {
        LineupTabActivity activity = LineupHost.launch().get();
        LineupFragment lineup = fragment(activity, LineupFragment.class);
        ListView list = lineup.getListView();
        // Rows appear only after the loads, so the test waits before comparing.
        await("artists", () -> list.getCount() > 0);
        // Single-letter section rows sit between the artists. "The Avengers Cast" sorts under A,
        // so a leading "The" does not decide the letter.
        assertEquals(Arrays.asList("A", "The Avengers Cast", "B", "Babs Tarr", "Brian Michael Bendis", "C",
                "Critical Role", "S", "Stan Lee Tribute"), rows(list));

        SearchView search = (SearchView) lineup.getView().findViewById(R.id.search_view);
        // The filtered rows are compared without a settle, so this search must apply within
        // setQuery.
        search.setQuery("bab", false);
        assertEquals(Arrays.asList("B", "Babs Tarr"), rows(list));
        // The query is cleared before the type filter so the spinner check starts from all nine
        // rows.
        search.setQuery("", false);

        Spinner types = actionBarSpinner(activity.getWindow().getDecorView(), EventTypeSpinnerAdapter.class);
        assertEquals(2, types.getAdapter().getCount());
        assertEquals("Panel", types.getAdapter().getItem(0));
        assertEquals("Signing", types.getAdapter().getItem(1));
        // Clicking drop-down row 0 (Panel) filters the list to artists with a panel: two letters
        // plus two artists, 4 rows.
        types.getAdapter().getDropDownView(0, null, types).performClick();
        await("the artists with a panel", () -> list.getCount() == 4);
        assertEquals(Arrays.asList("A", "The Avengers Cast", "B", "Brian Michael Bendis"), rows(list));

        // In the filtered list, position 3 is Brian Michael Bendis, and the started intent carries
        // artist id 2.
        list.performItemClick(null, 3, list.getItemIdAtPosition(3));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getLongExtra("artist_id", -1));
    }

    @Test
    public void whatsHotRanksLikesMyLikesAndSchedulesWithCountsAndOpensTheDetail() {
        LineupTabActivity activity = LineupHost.launch().get();
        // Page 3 is What's Hot in the default tab order. The short settle lets its view be built
        // before fragment() looks for it.
        activity.getViewPager().setCurrentItem(3);
        LineupHost.settle(() -> false, 200);
        WhatsHotFragment whatsHot = fragment(activity, WhatsHotFragment.class);
        ListView list = whatsHot.getListView();
        await("most liked", () -> list.getCount() == 5);
        assertEquals(Arrays.asList("1. The Avengers Cast | 40 likes", "2. Babs Tarr | 25 likes",
                "3. Brian Michael Bendis | 12 likes", "4. Stan Lee Tribute | 7 likes", "5. Critical Role | 1 like"),
                rows(list));

        // Row 0 is The Avengers Cast, artist 1.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, detail.getLongExtra("artist_id", -1));
        // Liking from the detail screen makes artist 1 the only entry in My Likes.
        ArtistDetailActivity artist = Robolectric.buildActivity(ArtistDetailActivity.class, detail).setup().get();
        ((CheckBox) artist.findViewById(R.id.artist_detail_like)).performClick();

        Spinner lists = actionBarSpinner(activity.getWindow().getDecorView(), ActionBarArraySpinnerAdapter.class);
        // Spinner item 1 switches the list to My Likes and item 2 to Most Scheduled.
        lists.setSelection(1);
        await("my likes", () -> list.getCount() == 1);
        assertEquals(Arrays.asList("1. The Avengers Cast | 40 likes"), rows(list));

        ContentValues alert = new ContentValues();
        alert.put("EventId", 103);
        // An alert row is written straight into the user database for event 103 before the
        // scheduled list loads.
        DatabaseFactory.getUserDatabase().insert("EventAlerts", alert);
        lists.setSelection(2);
        await("most scheduled", () -> list.getCount() == 6);
        assertEquals(Arrays.asList("1. Babs Tarr | 50 scheduled", "2. The Avengers Cast | 30 scheduled"),
                rows(list).subList(0, 2));
        // The alert set on Babs Tarr's event 103 shows on its row.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list)
                .findViewById(R.id.lineup_list_item_alert_toggle).getVisibility());
        // The top scheduled row opens artist 3 (Babs Tarr) at event 103.
        list.performItemClick(null, 0, 0);
        detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, detail.getLongExtra("artist_id", -1));
        assertEquals(103, detail.getLongExtra("event_id", -1));
    }

    @Test
    public void whatsHotUnderATypeFilterKeepsArtistsWithAnEventOfTheTypeAndStillLoadsOnceLeft() {
        ActivityController<LineupTabActivity> controller = LineupHost.launch();
        Bundle panelsOnly = new Bundle();
        // Type id 1 is the one the panel filter passes, so only artists with a panel event stay.
        panelsOnly.putLongArray("event_type_filter_ids", new long[] {1});
        WhatsHotFragment panels = new WhatsHotFragment();
        panels.setArguments(panelsOnly);
        // commitNow builds the fragment's view right away, so getListView can be called on the
        // next line.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, panels).commitNow();
        ListView list = panels.getListView();
        await("most liked", () -> list.getCount() > 0);
        // The Avengers' panel counts although their last event is a signing.
        assertEquals(Arrays.asList("1. The Avengers Cast | 40 likes", "2. Brian Michael Bendis | 12 likes"), rows(list));

        // Artists 1 and 3 are liked directly. Babs Tarr (3) has no panel, so the filtered My Likes
        // keeps only the Avengers.
        new ArtistLike(1).setLiked(true);
        new ArtistLike(3).setLiked(true);
        panels.onClickMyLikes();
        await("my likes", () -> list.getCount() < 2);
        assertEquals(Arrays.asList("1. The Avengers Cast | 40 likes"), rows(list));

        controller.pause().stop().destroy();
        // After the activity is destroyed, load() still returns a non-null result.
        assertNotNull(panels.load());
    }

    @Test
    public void timesListsEventsByDayAndTimeFollowsTheDaySpinnerSearchesAndOpensEventsAndTheGrid() {
        LineupTabActivity activity = LineupHost.launch().get();
        activity.getViewPager().setCurrentItem(1);
        WhenFragment times = fragment(activity, WhenFragment.class);
        ListView list = times.getListView();
        await("events", () -> list.getCount() > 0);
        // 259200 s is 3 days, so the opening event is three festival days before now. The first
        // three rows are its day header, its time separator and the event.
        long opening = LineupHost.now - 259200;
        assertEquals(Arrays.asList(ScheduleDay.getDay(opening).getName(), EventTimeSeparatorFactory.getTime(opening),
                "Opening Night | Arena"), rows(list).subList(0, 3));

        Spinner days = actionBarSpinner(activity.getWindow().getDecorView(), DaysAdapter.class);
        // The day spinner has one entry per day that has events.
        assertEquals(ScheduleDay.getDaysWithEvents().size(), days.getCount());
        assertEquals(ThemeManager.getActionBarTextColor(activity), ((TextView) days.getSelectedView()).getCurrentTextColor());
        // A drop-down row from a one-item ActionBarArraySpinnerAdapter serves as the reference, so
        // the days' drop-down text must use the same colour.
        TextView whatsHotRow = (TextView) new ActionBarArraySpinnerAdapter(new String[] {""}, new int[] {0})
                .getDropDownView(0, null, days);
        assertEquals(whatsHotRow.getCurrentTextColor(),
                ((TextView) days.getAdapter().getDropDownView(0, null, days)).getCurrentTextColor());
        days.setSelection(days.getCount() - 1);
        // Choosing the last day scrolls the list there, so the selected position moves past 0.
        await("the last day", () -> list.getSelectedItemPosition() > 0);
        assertEquals("Critical Role Live | Main Stage", rows(list).get(list.getSelectedItemPosition()));

        SearchView search = (SearchView) times.getView().findViewById(R.id.search_view);
        search.setQuery("signing", false);
        // "signing" leaves three rows; the third is the Avengers Signing in Hall B.
        await("the search", () -> list.getCount() == 3);
        assertEquals("Avengers Signing | Hall B", rows(list).get(2));
        // Clicking the row view itself opens the artist detail for event 105 and artist 1.
        list.getAdapter().getView(2, null, list).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(105, detail.getLongExtra("event_id", -1));
        assertEquals(1, detail.getLongExtra("artist_id", -1));

        shadowOf(activity).clickMenuItem(R.id.menu_gridview);
        Intent grid = shadowOf(activity).getNextStartedActivity();
        GridViewActivity gridView = Robolectric.buildActivity(GridViewActivity.class, grid).setup().get();
        TableLayout table = (TableLayout) gridView.findViewById(R.id.grid_table);
        // Grid row 0 holds the stage names in column order.
        assertEquals("Main Stage | Hall B | Arena", LineupHost.texts(table.getChildAt(0)));
        TableRow panelSlot = (TableRow) table.getChildAt(4);
        assertEquals("Avengers Panel", LineupHost.texts(panelSlot.getChildAt(1)));
        ((ViewGroup) panelSlot.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(101, shadowOf(gridView).getNextStartedActivity().getLongExtra("event_id", -1));
    }

    @Test
    public void aTimesSearchThatEndsAfterTheScreenIsLeftIsDropped() {
        ActivityController<LineupTabActivity> controller = LineupHost.launch();
        controller.get().getViewPager().setCurrentItem(1);
        WhenFragment times = fragment(controller.get(), WhenFragment.class);
        await("events", () -> times.getListView().getCount() > 0);
        // Waits past the first loads before the search is typed.
        LineupHost.settle(() -> false, 600);
        ((SearchView) times.getView().findViewById(R.id.search_view)).setQuery("signing", false);
        // The activity is destroyed while the search may still be running. The settle afterwards
        // shows whether finishing work after teardown throws.
        controller.pause().stop().destroy();
        LineupHost.settle(() -> false, 300);
    }

    @Test
    public void tourModeListsTourDatesFromTodaySearchesAfterAPauseAndOpensATourDate() {
        // The app mode is set before launch, so page 1 becomes TourWhenFragment instead of
        // WhenFragment.
        LineupHost.configure(R.string.GP_APP_MODE, "FEST_TOUR");
        LineupTabActivity activity = LineupHost.launch().get();
        activity.getViewPager().setCurrentItem(1);
        TourWhenFragment tour = fragment(activity, TourWhenFragment.class);
        ListView list = tour.getListView();
        await("tour dates", () -> list.getCount() == 6);
        // The past date is skipped; which of today's dates comes first depends on the machine's zone.
        assertTrue(list.getSelectedItemPosition() >= 1 && list.getSelectedItemPosition() <= 3);
        // Tour rows show the title, then the day name and stage joined by " · ".
        assertEquals("Opening Night | " + ScheduleDay.getDay(LineupHost.now - 259200).getName() + " · Arena",
                rows(list).get(0));

        SearchView search = (SearchView) tour.getView().findViewById(R.id.search_view);
        search.setQuery("avengers", false);
        await("the search", () -> list.getCount() == 2);
        // titles() keeps each row's text before its first " | ".
        assertEquals(Arrays.asList("Avengers Panel", "Avengers Signing"), titles(list));
        // Row 1 opens TourEventDetailActivity, which shows the date's title and artist.
        list.getAdapter().getView(1, null, list).performClick();
        Intent date = shadowOf(activity).getNextStartedActivity();
        TourEventDetailActivity detail = Robolectric.buildActivity(TourEventDetailActivity.class, date).setup().get();
        assertEquals("Avengers Signing", ((TextView) detail.findViewById(R.id.tour_event_title)).getText().toString());
        assertEquals("The Avengers Cast", ((TextView) detail.findViewById(R.id.tour_event_artist)).getText().toString());
    }

    @Test
    public void aTourSearchTypedRightBeforeLeavingIsDropped() {
        // Unlike the times test above, nothing waits between typing and destroying, so the search
        // is still pending when the screen goes.
        LineupHost.configure(R.string.GP_APP_MODE, "FEST_TOUR");
        ActivityController<LineupTabActivity> controller = LineupHost.launch();
        controller.get().getViewPager().setCurrentItem(1);
        TourWhenFragment tour = fragment(controller.get(), TourWhenFragment.class);
        await("tour dates", () -> tour.getListView().getCount() == 6);
        ((SearchView) tour.getView().findViewById(R.id.search_view)).setQuery("avengers", false);
        controller.pause().stop().destroy();
        LineupHost.settle(() -> false, 600);
    }

    @Test
    public void theListTabsStartFromTheirFactoriesWithoutArguments() {
        LineupTabActivity activity = LineupHost.launch().get();
        LineupFragment lineup = LineupFragment.newInstance();
        WhenFragment times = WhenFragment.newInstance();
        TourWhenFragment tour = TourWhenFragment.newInstance();
        // The three fragments are made by their factories without arguments and added on top of
        // the landing.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, lineup)
                .add(android.R.id.content, times).add(android.R.id.content, tour).commitNow();
        // Without arguments they show everything: the nine lineup rows, the full schedule and six
        // tour dates.
        await("the lists", () -> lineup.getListView().getCount() == 9 && times.getListView().getCount() > 6
                && tour.getListView().getCount() == 6);
    }

    @Test
    public void stagesAreListedInTheirSortOrderOrByNameAndSearchedByName() {
        LineupTabActivity activity = LineupHost.launch().get();
        activity.getViewPager().setCurrentItem(2);
        WhereFragment stages = fragment(activity, WhereFragment.class);
        ListView list = stages.getListView();
        await("stages", () -> list.getCount() == 3);
        // Stages appear in the package's sort order, not by name.
        assertEquals(Arrays.asList("Main Stage", "Hall B", "Arena"), rows(list));
        SearchView search = (SearchView) stages.getView().findViewById(R.id.search_view);
        search.setQuery("ha", false);
        // "ha" matches "Hall B" despite the capital H, so the stage search ignores case.
        assertEquals(Arrays.asList("Hall B"), rows(list));

        // The preference is changed between launches, and the cache is purged so the next launch
        // rebuilds the stage list.
        activity.finish();
        PreferencesFactory.getActiveAppPreferences().setStagesSortedAlphabetically(true);
        ModelCore.purgeCache();
        activity = LineupHost.launch().get();
        activity.getViewPager().setCurrentItem(2);
        ListView byName = fragment(activity, WhereFragment.class).getListView();
        await("stages by name", () -> byName.getCount() == 3);
        assertEquals(Arrays.asList("Arena", "Hall B", "Main Stage"), rows(byName));
    }

    @Test
    public void nowAndNextPagesThroughEventsOnNowOrWithinTheHourAndOpensTheFullList() {
        LineupTabActivity activity = LineupHost.launch().get();
        FestNowAndNextFooterFragment footer = fragment(activity, FestNowAndNextFooterFragment.class);
        AutoScrollViewPager cards = (AutoScrollViewPager) footer.getView().findViewById(R.id.now_and_next_view_pager);
        assertEquals(View.VISIBLE, cards.getVisibility());
        // Two cards: the running Avengers Panel and the Bendis Q&A that starts within the hour.
        assertEquals(2, cards.getAdapter().getCount());
        // Each pattern allows two minute values because the clock runs between package load and
        // the check.
        assertTrue(LineupHost.texts(cards.getChildAt(0)).matches("Ending in \\| 0:(29|30):\\d\\d \\| Avengers Panel \\| MAIN STAGE"));
        assertTrue(LineupHost.texts(cards.getChildAt(1)).matches("Starting in \\| 0:(19|20):\\d\\d \\| Bendis Q&A \\| HALL B"));
        // Advancing the looper by the configured speed moves the auto-scroll one card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.getResources().getInteger(R.integer.AP_NOW_AND_NEXT_SPEED)));
        assertEquals(1, cards.getCurrentItem());

        // Clicking a card opens the full Now & Next list.
        cards.getChildAt(1).performClick();
        Intent all = shadowOf(activity).getNextStartedActivity();
        NowAndNextActivity nowAndNext = Robolectric.buildActivity(NowAndNextActivity.class, all).setup().get();
        ListView list = (ListView) nowAndNext.findViewById(R.id.now_and_next_list);
        assertEquals(Arrays.asList(
                "Avengers Panel | Main Stage | Panel | 30 Scheduled | On sale | 120 seats remaining | Get tickets",
                "Bendis Q&A | Hall B | Panel | 12 Scheduled | 40 seats remaining | Register"), rows(list));
        // Row 1 has a Register button and row 0 a Get tickets button. Each opens WebActivity with
        // that event's URL.
        list.getAdapter().getView(1, null, list).findViewById(R.id.event_list_item_register).performClick();
        Intent register = shadowOf(nowAndNext).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("https://tickets.example/register/102", register.getStringExtra("webview_url"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.event_list_item_get_tickets).performClick();
        Intent tickets = shadowOf(nowAndNext).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), tickets.getComponent().getClassName());
        assertEquals("https://tickets.example/buy/101", tickets.getStringExtra("webview_url"));
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(101, shadowOf(nowAndNext).getNextStartedActivity().getLongExtra("event_id", -1));
    }

    /**
     * Static so the anonymous loader below reads whatever value the test sets later.
     */
    private static long footerClock;

    @Test
    public void nowAndNextCardsFollowTheEventsOnceOneHasEnded() {
        LineupTabActivity activity = LineupHost.launch().get();
        AutoScrollViewPager cards = (AutoScrollViewPager) fragment(activity, FestNowAndNextFooterFragment.class)
                .getView().findViewById(R.id.now_and_next_view_pager);
        footerClock = LineupHost.now;
        // The overridden clock lets the test move time without waiting.
        FestNowAndNextFooterAdapter adapter = new FestNowAndNextFooterAdapter(new FestNowAndNextFooterDataLoader() {
            @Override
            protected long getCurrentTime() {
                return footerClock;
            }
        }, null);
        cards.setAdapter(adapter);
        LineupHost.settle(() -> false, 100);
        assertTrue(LineupHost.texts(cards.getChildAt(0)).contains("Avengers Panel"));

        // now + 1801 is one second after the panel's end, which the first test showed as 30
        // minutes away. After the refresh, only the Q&A card remains.
        footerClock = LineupHost.now + 1801;
        adapter.refreshDataIfNeeded();
        LineupHost.settle(() -> false, 100);
        assertEquals(1, cards.getChildCount());
        assertTrue(LineupHost.texts(cards.getChildAt(0)).contains("Bendis Q&A"));
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(list)) {
            titles.add(row.split(" \\| ")[0]);
        }
        return titles;
    }
}
