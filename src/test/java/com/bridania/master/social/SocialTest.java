package com.bridania.master.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bridania.master.R;
import com.bridania.master.StandIn;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.lineup.LineupTabActivity;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.push.gcm.GCMIntentService;
import com.bridania.master.social.faq.FaqCategoriesFragment;
import com.bridania.master.social.faq.FaqDetailsActivity;
import com.bridania.master.social.news.NewsDetailActivity;
import com.bridania.master.social.news.NotificationsActivity;
import com.bridania.master.social.news.NotificationsFragment;
import com.bridania.master.social.news.OfficialNewsFragment;
import com.bridania.master.web.NotificationWebActivity;
import com.bridania.master.web.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    @Before
    public void applyPackage() {
        // Clears cached models so rows read in an earlier test are not served in place of the
        // package applied here.
        ModelCore.purgeCache();
        ModelCore.getCore().updateCoreData(getClass().getResourceAsStream("/social/package.json"),
                DatabaseFactory.getAppDatabase(), false);
    }

    /** Stores a notification row as push, proximity and the tone manager do. */
    static News notification(long id, String title, long created, long feedId, String type, String url) {
        // created fills both dates, and the text is the title plus " text".
        return store(new News(id, title, title + " text", created, created, feedId, type, url));
    }

    static News store(News news) {
        ModelCore.getCore().persistData(DatabaseFactory.getAppDatabase(), News.LOADER.getTableName(),
                News.LOADER.getIdColumnName(), news.getContentValues(new ContentValues()));
        return news;
    }

    /**
     * Idles before each sleep and once more after the loop. Work posted during the last sleep then
     * runs before the final check. The wait is at most 500 × 10 ms.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Opens the Social row of the main menu. */
    static SocialTabActivity openSocial() {
        // Goes through the main menu row so the intent the menu builds is the one that opens
        // Social.
        BaseActivity menuHost = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ListView menu = (ListView) menuHost.findViewById(R.id.main_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menuHost.getString(R.string.main_menu_social).equals(menu.getItemAtPosition(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        return Robolectric.buildActivity(SocialTabActivity.class,
                shadowOf(menuHost).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the first attached fragment of the given type, or null.
     */
    static <T extends Fragment> T page(FragmentActivity host, Class<T> type) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static String html(Activity activity, int webViewId) {
        // Detail screens load their HTML with loadDataWithBaseURL, so this reads back the last
        // page given.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void officialNewsListsTheNewsFeedNewestFirstUnderTheHeaderAndOpensTheDetail() throws Exception {
        // A feed-2 push row must stay out of the News tab, which lists only 12 and then 11.
        notification(31, "Push", 1720300000, 2, null, null);
        SocialTabActivity social = openSocial();
        assertEquals("News", social.getViewPager().getAdapter().getPageTitle(0));
        // Four tabs keep their labels whole.
        assertEquals(TabLayout.MODE_SCROLLABLE, ((TabLayout) social.findViewById(R.id.tab_strip)).getTabMode());
        OfficialNewsFragment news = page(social, OfficialNewsFragment.class);
        await(() -> news.getListAdapter() != null);

        ListView list = news.getListView();
        // Position 0 is the header row, so news items start at position 1.
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.header_title_text);
        assertTrue(title.getText().toString().matches("News \\d{4} Updates"));
        assertEquals(Arrays.asList(12L, 11L), Arrays.asList(list.getItemIdAtPosition(1), list.getItemIdAtPosition(2)));

        list.performItemClick(null, 1, 12);
        NewsDetailActivity detail = follow(social, NewsDetailActivity.class);
        assertTrue(html(detail, R.id.news_detail_webview).contains("The panel moved to Hall B."));
    }

    @Test
    public void notificationsListEveryKindNewestFirstBoldUntilShownAndOpenTheirPage() throws Exception {
        notification(21, "Push", 1720050000, 2, null, null);
        // Created times order the list newest first: 22 (1720200000), 23 (1720150000), 21
        // (1720050000), 24 (1720010000), whatever their feed.
        notification(22, "Gate B open", 1720200000, -2, null, null);
        notification(23, "Tone", 1720150000, -1, "web", "http://127.0.0.1:9/tone");
        News page = new News(24, "Page", "Page text", 1720010000, 1720010000, 2);
        page.setUrl("http://127.0.0.1:9/page");
        store(page);
        SocialTabActivity social = openSocial();
        assertEquals("Notifications", social.getViewPager().getAdapter().getPageTitle(1));
        NotificationsFragment notifications = page(social, NotificationsFragment.class);
        await(() -> notifications.getListAdapter() != null);

        ListView list = notifications.getListView();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(list.getItemIdAtPosition(i));
        }
        assertEquals(Arrays.asList(22L, 23L, 21L, 24L), ids);
        View onSite = list.getAdapter().getView(0, null, list);
        // An on-site (feed -2) row shows the on-site alert title and its icon.
        assertEquals(social.getString(R.string.on_site_alert_title), ((TextView) onSite.findViewById(R.id.notifications_title)).getText().toString());
        assertEquals(View.VISIBLE, onSite.findViewById(R.id.notifications_icon).getVisibility());
        assertEquals(Typeface.BOLD, messageStyle(list, 0));
        // Showing the list already marks every row read, yet the rows stay bold for this showing.
        assertEquals(0, ModelQueries.getUnreadNotificationsCount());

        list.getAdapter().getView(2, null, list).performClick();
        assertEquals(21L, follow(social, NewsDetailActivity.class).getIntent().getLongExtra("news_id", 0));
        // A row with a URL opens NotificationWebActivity with that URL instead of the news detail.
        list.getAdapter().getView(3, null, list).performClick();
        Intent web = shadowOf(social).getNextStartedActivity();
        assertEquals(NotificationWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/page", web.getStringExtra("webview_url"));
    }

    @Test
    public void theLandingsDotShowsWhileNotificationsAreUnreadAndOpensThem() throws Exception {
        ActivityController<LineupTabActivity> landing = Robolectric.buildActivity(LineupTabActivity.class).setup();
        View dot = landing.get().findViewById(R.id.notification_inner_dot);
        assertEquals(View.INVISIBLE, dot.getVisibility());

        // A push arrives while the landing shows.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "000000000000")
                .putExtra("default", "Gates close at 7");
        // The push arrives through the service while the landing is showing. The dot must update
        // without the screen being reopened.
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        await(() -> dot.getVisibility() == View.VISIBLE);

        landing.get().findViewById(R.id.notification_indicator).performClick();
        // Tapping the indicator hides the dot at once.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        NotificationsFragment shown = page(follow(landing.get(), NotificationsActivity.class), NotificationsFragment.class);
        await(() -> shown.getListAdapter() != null);
        // Once the notifications list has been shown, resuming the landing must keep the dot
        // hidden.
        landing.pause().resume();
        assertEquals(View.INVISIBLE, dot.getVisibility());
    }

    @Test
    public void faqShowsTheCategoriesThenACategorysQuestionsThenTheAnswer() throws Exception {
        SocialTabActivity social = openSocial();
        assertEquals("FAQ", social.getViewPager().getAdapter().getPageTitle(2));
        // Idling lets the pager create the FAQ page before it is looked up.
        social.setSelectedNavigationIndex(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView categories = page(social, FaqCategoriesFragment.class).getListView();
        assertEquals(Arrays.asList("Tickets", "Getting there"), items(categories));

        categories.performItemClick(null, 0, 0);
        FaqDetailsActivity faq = follow(social, FaqDetailsActivity.class);
        assertEquals("Tickets", faq.getTitle());
        ListView questions = ((ListFragment) faq.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        assertEquals(Arrays.asList("Where is will call?", "Can I re-enter?"), items(questions));

        questions.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Can I re-enter?", ((TextView) faq.findViewById(R.id.faq_detail_title)).getText().toString());
        assertTrue(html(faq, R.id.faq_detail_webview).contains("Yes, with your badge."));
        // Back pops the answer and returns to the question list in the same frame.
        faq.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(faq.findViewById(R.id.faq_detail_title));
        assertTrue(faq.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ListFragment);
    }

    /** The fragments that show in the activity's content frame. */
    static int shown(FragmentActivity host) {
        int count = 0;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            // getFragments can hold null slots. Only fragments added to the content frame and not
            // detached count.
            if (f != null && f.getId() == R.id.content_frame && f.isAdded() && !f.isDetached()) {
                count++;
            }
        }
        return count;
    }

    static Intent faqIntent(long id, String title, int screen) {
        return new Intent(RuntimeEnvironment.getApplication(), FaqDetailsActivity.class).putExtra(FaqDetailsActivity.INTENT_ID, id)
                .putExtra(FaqDetailsActivity.INTENT_TITLE, title).putExtra(FaqDetailsActivity.INTENT_SCREEN, screen);
    }

    @Test
    public void aRecreatedFaqListShowsOnceAndItsAnswerReplacesIt() {
        ActivityController<FaqDetailsActivity> faq = Robolectric.buildActivity(FaqDetailsActivity.class,
                faqIntent(10, "Tickets", FaqDetailsActivity.SCREEN_QUESTIONS)).setup();
        // After recreation the restored list must not be added a second time.
        faq.recreate();
        assertEquals(1, shown(faq.get()));

        ((ListFragment) faq.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView()
                .performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The answer replaces the list rather than stacking on top of it.
        assertEquals(1, shown(faq.get()));
        assertTrue(html(faq.get(), R.id.faq_detail_webview).contains("Yes, with your badge."));
    }

    @Test
    public void aRecreatedFaqAnswerShowsItsAnswerAgain() {
        ActivityController<FaqDetailsActivity> faq = Robolectric.buildActivity(FaqDetailsActivity.class,
                faqIntent(1, "Can I re-enter?", FaqDetailsActivity.SCREEN_DETAILS)).setup();
        faq.recreate();
        assertEquals("Can I re-enter?", ((TextView) faq.get().findViewById(R.id.faq_detail_title)).getText().toString());
        assertTrue(html(faq.get(), R.id.faq_detail_webview).contains("Yes, with your badge."));
    }

    @Test
    public void aNewsDetailLinksTheAddressesInItsTextAndShowsOnceWhenRecreated() {
        // Two web addresses and an email address become three anchors, the email as mailto:.
        store(new News(52, "Shuttle", "Times at http://example.com/bus and https://example.com/map, ask help@example.com",
                1720200000, 1720200000, 1));
        ActivityController<NewsDetailActivity> detail = Robolectric.buildActivity(NewsDetailActivity.class,
                NewsDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 52)).setup();
        String page = html(detail.get(), R.id.news_detail_webview);
        assertTrue(page.contains("<a href=\"http://example.com/bus\">http://example.com/bus</a>"));
        assertTrue(page.contains("<a href=\"https://example.com/map\">https://example.com/map</a>"));
        assertTrue(page.contains("<a href=\"mailto:help@example.com\">help@example.com</a>"));
        // Splitting on "<a " yields one more piece than there are anchors.
        assertEquals(3, page.split("<a ").length - 1);
        // A push-feed row's address is linked too: one address, one anchor.
        store(new News(53, "Push", "Times at http://example.com/bus", 1720200000, 1720200000, 2));
        String push = html(Robolectric.buildActivity(NewsDetailActivity.class,
                NewsDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 53)).setup().get(), R.id.news_detail_webview);
        assertEquals(1, push.split("<a ").length - 1);

        detail.recreate();
        // Recreating the detail must not add its fragment twice.
        assertEquals(1, shown(detail.get()));
    }

    @Test
    public void aToneRowOpensInTheToneDetailWhereAWebButtonOpensThePageAndAnImageShows() throws Exception {
        notification(41, "Tone page", 1720150000, -1, "web", "http://127.0.0.1:9/tone");
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, toneIntent(41, "web",
                "http://127.0.0.1:9/tone")).setup().get();
        assertEquals("Tone page", ((TextView) detail.findViewById(R.id.garmevel_news_detail_title_view)).getText().toString());

        // The tone detail's web button opens WebActivity, not NotificationWebActivity.
        detail.findViewById(R.id.garmevel_news_detail_web_button).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/tone", web.getStringExtra("webview_url"));

        // The image is written under StandIn.DATA and fetched over StandIn.http() from
        // /tone/media/tone-image.png.
        File image = new File(StandIn.DATA, "garmevel/media/tone-image.png");
        image.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);
        String url = StandIn.http() + "/tone/media/tone-image.png";
        notification(43, "Tone image", 1720150000, -1, "image", url);
        detail = Robolectric.buildActivity(NewsDetailActivity.class, toneIntent(43, "image", url)).setup().get();
        ImageView shown = (ImageView) detail.findViewById(R.id.garmevel_news_detail_image_view);
        await(() -> shown.getDrawable() != null);
        // An intrinsic width of 3 matches the 3 × 2 image written above, so the real file was
        // decoded.
        assertEquals(3, shown.getDrawable().getIntrinsicWidth());
    }

    /** The intent the tone manager's notification carries. */
    static Intent toneIntent(long id, String type, String url) {
        // showTitle false is what the tone manager's notification sets.
        return NewsDetailActivity.createIntent(RuntimeEnvironment.getApplication(), id).putExtra("showTitle", false)
                .putExtra(NewsDetailActivity.EXTRA_GARMEVEL_CONTENT_TYPE, type)
                .putExtra(NewsDetailActivity.EXTRA_GARMEVEL_CONTENT_URL, url);
    }

    static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void viewNowOpensTheDeepLinkOfALinkedRowAndOnSiteRowsHaveNone() {
        NewsDetailActivity linked = Robolectric.buildActivity(NewsDetailActivity.class,
                NewsDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 12)).setup().get();
        linked.findViewById(R.id.view_now_btn).performClick();
        Intent view = shadowOf(linked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("nycc://schedule/7", view.getDataString());

        // Even with a deep link set, an on-site (feed -2) row hides "view now" but still shows its
        // text.
        News onSite = new News(51, "Gate B open", "Gate B is open", 1720200000, 1720200000, -2);
        onSite.setDeepLinkUri("nycc://map");
        store(onSite);
        NewsDetailActivity alert = Robolectric.buildActivity(NewsDetailActivity.class,
                NewsDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 51)).setup().get();
        assertEquals(View.GONE, alert.findViewById(R.id.view_now_btn).getVisibility());
        assertTrue(html(alert, R.id.news_detail_webview).contains("Gate B is open"));
    }

    @Test
    public void aNewsRowOpenedFromTheListShowsReadWhenTheListReturns() throws Exception {
        SocialTabActivity social = openSocial();
        OfficialNewsFragment news = page(social, OfficialNewsFragment.class);
        await(() -> news.getListAdapter() != null);
        ListView list = news.getListView();
        // Row 2 is news 11 and is unread, so it is bold.
        assertEquals(Typeface.BOLD, messageStyle(list, 2));

        list.performItemClick(null, 2, 11);
        // Opening item 11 marks only that row read, so row 1 stays bold.
        assertEquals(Typeface.NORMAL, messageStyle(list, 2));
        assertEquals(Typeface.BOLD, messageStyle(list, 1));
    }

    static int messageStyle(ListView list, int position) {
        Typeface typeface = ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.notifications_msg)).getTypeface();
        // A null typeface counts as NORMAL.
        return typeface == null ? Typeface.NORMAL : typeface.getStyle();
    }

    @Test
    public void withoutNewsTheEmptyViewCarriesTheHeader() throws Exception {
        // This package sets news feed 5 and supplies no news, so the list is empty.
        ModelCore.getCore().updateCoreData(new ByteArrayInputStream("{\"Settings\": {\"General\": {\"NewsFeedID\": 5}}}"
                .getBytes(StandardCharsets.UTF_8)), DatabaseFactory.getAppDatabase(), false);
        SocialTabActivity social = openSocial();
        OfficialNewsFragment news = page(social, OfficialNewsFragment.class);
        await(() -> news.getListAdapter() != null);
        View empty = news.getListView().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_layout).getVisibility());
        assertTrue(((TextView) empty.findViewById(R.id.header_title_text)).getText().toString().startsWith("News "));
        // The spinner must be gone once the empty list has loaded.
        assertEquals(View.GONE, news.getView().findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void notificationsShownOnceArePlainTheNextTime() throws Exception {
        notification(21, "Push", 1720050000, 2, null, null);
        NotificationsActivity first = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        NotificationsFragment shown = page(first, NotificationsFragment.class);
        await(() -> shown.getListAdapter() != null);
        assertEquals(Typeface.BOLD, messageStyle(shown.getListView(), 0));

        NotificationsActivity again = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        NotificationsFragment second = page(again, NotificationsFragment.class);
        await(() -> second.getListAdapter() != null);
        // The first showing marked the row read, so the second showing is plain.
        assertEquals(Typeface.NORMAL, messageStyle(second.getListView(), 0));
    }

    @Test
    public void aToneVideoKeepsTheSpinnerUntilThePlayerIsPreparedThenPlays() {
        String url = "http://127.0.0.1:9/tone.mp4";
        notification(42, "Tone video", 1720150000, -1, "video", url);
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, toneIntent(42, "video", url)).setup().get();
        View spinner = detail.findViewById(R.id.garmevel_news_detail_progress_spinner);
        ShadowVideoView video = shadowOf((VideoView) detail.findViewById(R.id.garmevel_news_detail_video_view));
        assertEquals(url, video.getVideoURIString());
        // The spinner stays visible until the player reports it is prepared.
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // The device's player reports that the stream is ready.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, spinner.getVisibility());
        // Preparing both hides the spinner and starts playback.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
