package com.bridania.master.web;

/**
 * The web page of a notification (extras "webview_url" and "FEED_ID"), started from a
 * notification row or a push.
 */
public class NotificationWebActivity extends WebActivity {
}
