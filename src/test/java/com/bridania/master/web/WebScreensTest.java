/*
 * Opens the web screens under Robolectric and checks the URL each loads, its title, how Back walks
 * the page history, and that recreating a screen keeps a single content fragment.
 * ExternalWebActivity builds its own device-linking URL from the device id, while WebActivity and
 * NotificationWebActivity load the webview_url extra.
 */
package com.bridania.master.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.bridania.master.R;
import com.bridania.master.preferences.PreferencesFactory;
import com.sydato.apps.NYCCMobile.android.ExternalWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static WebView page(AppCompatActivity activity) {
        // The fragment in content_frame has the WebView as its view, so the cast holds for all
        // three activities.
        return (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    @Test
    public void xpPageLinksTheDeviceWithoutTheMenuAndBackGoesThroughItsHistoryFirst() {
        ExternalWebActivity activity = Robolectric.buildActivity(ExternalWebActivity.class).setup().get();

        ShadowWebView web = shadowOf(page(activity));
        assertEquals("https://xp.event.example/devicelinking?deviceid="
                + PreferencesFactory.getGlobalPreferences().getDeviceId(), web.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.nycc_xp_title), activity.getTitle());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The navigation drawer is locked closed on this screen.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        // Two history entries give the WebView somewhere to go back to: the first Back calls
        // goBack once and keeps the activity, the second finishes it.
        web.pushEntryToHistory(web.getLastLoadedUrl());
        web.pushEntryToHistory("https://xp.event.example/devicelinking/next");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedWebScreenKeepsOnePageAndBackStillGoesThroughIt() {
        // recreate() rebuilds the activity as after a configuration change; exactly one fragment
        // remains, so the page is not added twice.
        ExternalWebActivity xp = Robolectric.buildActivity(ExternalWebActivity.class).setup().recreate().get();
        assertEquals(1, xp.getSupportFragmentManager().getFragments().size());
        ShadowWebView web = shadowOf(page(xp));
        web.pushEntryToHistory("https://xp.event.example/a");
        web.pushEntryToHistory("https://xp.event.example/b");
        xp.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());

        // WebActivity gets the same recreate check with only a webview_url extra.
        Intent register = new Intent().putExtra("webview_url", "https://tickets.example/register");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, register).setup().recreate().get();
        assertEquals(1, page.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void webAndNotificationPagesShowTheUrlTheyAreGiven() {
        Intent register = new Intent().putExtra("webview_url", "https://tickets.example/register")
                .putExtra("title_string", "Register");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, register).setup().get();
        assertEquals("https://tickets.example/register", shadowOf(page(web)).getLastLoadedUrl());
        assertEquals("Register", web.getTitle());

        // FEED_ID is passed as a long extra; the page still loads the given URL.
        Intent push = new Intent().putExtra("webview_url", "https://news.example/7").putExtra("FEED_ID", 7L);
        WebActivity notification = Robolectric.buildActivity(NotificationWebActivity.class, push).setup().get();
        assertEquals("https://news.example/7", shadowOf(page(notification)).getLastLoadedUrl());
    }
}
