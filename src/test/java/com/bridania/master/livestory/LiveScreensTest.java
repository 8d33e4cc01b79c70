/*
 * Robolectric tests for the live story and live chat screens, each opened from the main menu as a
 * user would. setUp stores both page URLs in the active app preferences and signs in a citizen.
 * The first two tests open a screen through open(), which clicks the matching menu row and starts
 * the activity that the click asked for. They check which page each WebView loads, and that the
 * back key first steps back through the page history that follow() builds before it closes the
 * screen. The last test checks that a sign-in answered while a screen is stopped still leaves its
 * fragment in place.
 */
package com.bridania.master.livestory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.citizen.CitizenManager;
import com.bridania.master.livechat.LiveChatActivity;
import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.LanguageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {

    /**
     * Both URLs point at the loopback address. The shadowed WebViews record the URL they are given
     * instead of fetching it, so the tests only compare what the screens load against these
     * strings.
     */
    private static final String STORY = "http://127.0.0.1:9/livestory/";
    private static final String CHAT = "http://127.0.0.1:9/livechat/";

    private AppPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferencesFactory.getActiveAppPreferences();
        prefs.setLiveStoryUrl(STORY);
        prefs.setLiveChatUrl(CHAT);
        // Each test starts with this signed-in citizen unless it signs in again, as the second
        // test does with a null id.
        signIn("citizen-1");
    }

    /**
     * Starts CitizenManager's sign-in with the device id from the global preferences and a
     * listener that does nothing. It then drains the main looper so that callbacks posted by the
     * sign-in run before the caller goes on.
     */
    private static void signIn(String citizenAppId) {
        CitizenManager.initialize(citizenAppId, PreferencesFactory.getGlobalPreferences().getDeviceId(),
                new CitizenManager.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError() {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the main menu row with this label. */
    private static <T extends Activity> T open(int label, Class<T> type) {
        // The menu lives in a BaseActivity that is set up on its own. Every row whose text equals
        // the label string is clicked, with the position passed as both position and id.
        BaseActivity menuHost = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ListView menu = (ListView) menuHost.findViewById(R.id.main_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menuHost.getString(label).equals(menu.getItemAtPosition(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        // The click only records an intent on the menu host. Building the target activity from
        // that intent and idling the looper lets its start-up work run before the screen is
        // returned.
        T screen = Robolectric.buildActivity(type, shadowOf(menuHost).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static WebView webView(Activity screen, int id) {
        return (WebView) screen.findViewById(id);
    }

    /** A link in the page, from the first page to another (the host's WebView keeps no history itself). */
    private static void follow(WebView view, String from, String to) {
        // Two history entries give the WebView a page to go back to. Reporting the second one as
        // finished lets the screen's WebViewClient see the new page as it would after a real link.
        shadowOf(view).pushEntryToHistory(from);
        shadowOf(view).pushEntryToHistory(to);
        shadowOf(view).getWebViewClient().onPageFinished(view, to);
    }

    /**
     * Writes the chat page to files/livechat/<app id>/<best match language>/index.html, where the
     * chat screen looks for a kept copy. mkdirs creates the folders on first use.
     */
    private static void keepChatPage(String html) throws Exception {
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "livechat/" + PreferencesFactory
                .getActiveAppPreferences().getAppId() + "/" + LanguageUtils.getBestMatchLanguage() + "/index.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), html.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void liveStoryAndLiveChatOpenTheirPagesAfterSignInAndBackGoesThroughThePageFirst() throws Exception {
        LiveStoryActivity story = open(R.string.livestory_title, LiveStoryActivity.class);
        assertEquals(View.GONE, story.findViewById(R.id.progress_bar).getVisibility());
        // The story page sits in a fragment whose root view is the WebView, so the WebView is read
        // from the fragment in R.id.container.
        WebView storyView = (WebView) story.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(STORY, shadowOf(storyView).getLastLoadedUrl());
        follow(storyView, STORY, STORY + "2");
        // With history to go back to, the first back press is expected to call goBack once and
        // keep the screen open. The second press finds the screen finishing.
        story.onBackPressed();
        assertEquals(1, shadowOf(storyView).getGoBackInvocations());
        assertFalse(story.isFinishing());
        story.onBackPressed();
        assertTrue(story.isFinishing());

        // Keeping a page before the chat opens makes the screen load that HTML with CHAT as its
        // base URL, rather than loading CHAT itself.
        keepChatPage("<html>chat</html>");
        LiveChatActivity chat = open(R.string.livechat_title, LiveChatActivity.class);
        WebView chatView = webView(chat, R.id.livechat_webview);
        assertEquals(CHAT, shadowOf(chatView).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<html>chat</html>", shadowOf(chatView).getLastLoadDataWithBaseURL().data);
        // The loading view is only checked as gone after the client has been told that the page
        // finished.
        shadowOf(chatView).getWebViewClient().onPageFinished(chatView, CHAT);
        assertEquals(View.GONE, chat.findViewById(R.id.livechat_loading).getVisibility());
        follow(chatView, CHAT, CHAT + "room");
        chat.onBackPressed();
        assertEquals(1, shadowOf(chatView).getGoBackInvocations());
        assertFalse(chat.isFinishing());
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void withoutSignInAndAKeptPageTheChatLoadsItsUrlAndBackWhileLoadingCloses() {
        // Signing in again with a null id, and with no kept page written, takes the path where the
        // chat loads CHAT directly and shows its loading view.
        signIn(null);
        LiveChatActivity chat = open(R.string.livechat_title, LiveChatActivity.class);
        assertEquals(View.GONE, chat.findViewById(R.id.progress_bar).getVisibility());
        WebView chatView = webView(chat, R.id.livechat_webview);
        assertEquals(CHAT, shadowOf(chatView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.livechat_loading).getVisibility());
        // While the page is still loading, no goBack is made and a single back press finishes the
        // screen.
        chat.onBackPressed();
        assertEquals(0, shadowOf(chatView).getGoBackInvocations());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void aSignInAnsweredAfterTheScreenWasLeftStillShowsThePage() {
        // Both screens go through the same leave-and-return sequence.
        for (Class<? extends Activity> type : Arrays.asList(LiveStoryActivity.class, LiveChatActivity.class)) {
            // The user leaves before the sign-in answers.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).create().start().resume()
                    .pause().saveInstanceState(new Bundle()).stop();
            // Idling here lets the sign-in answer arrive while the activity is stopped with its
            // state saved. After restart and resume, the check is that the container still holds a
            // fragment.
            shadowOf(Looper.getMainLooper()).idle();
            screen.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(((BaseActivity) screen.get()).getSupportFragmentManager().findFragmentById(R.id.container));
        }
    }
}
