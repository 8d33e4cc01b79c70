package com.bridania.master.push.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.bridania.master.R;
import com.bridania.master.api.FestApiClient;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.deeplink.DeepLink;
import com.bridania.master.deeplink.DeepLinkActivity;
import com.bridania.master.model.News;
import com.bridania.master.model.PushTag;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.social.news.NewsDetailActivity;
import com.bridania.master.util.NotificationChannelUtils;
import com.bridania.master.web.NotificationWebActivity;
import com.google.android.gms.gcm.GcmListenerService;

import org.greenrobot.eventbus.EventBus;

/**
 * Service that will receive new push notifications from google
 * and post them as notifications
 *
 */
public class GCMIntentService extends GcmListenerService {
    // last push tag received

    PushTag lastTag = null;

    // The request code of the next notification's PendingIntent, from the clock so that a new
    // process does not reuse the codes of notifications still shown.
    private static int requestCode = (int) System.currentTimeMillis();

    /**
     * Handles one incoming push. Three payload shapes are told apart in this order: a Pinpoint
     * title, then a numeric push_id without a deeplink, then the no-deeplink fallbacks, and
     * finally a deeplink. Each branch returns, so only a deeplink reaches the deeplink path.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        boolean isTestPush = data.getBoolean("isTest", false);

        // Nothing is stored or shown when the user has turned push off, so the news feed also
        // misses these items.
        if(!arePushNotificationsEnabled()){
            return;

        }

        String festName =getNotificationTitle();
        String deepLinkUrl = data.getString("deeplink", null);
        String message = data.getString("message", null);
        String push_id = data.getString("push_id", null);
        String push_tag_id = data.getString("push_tag_id", null);
        // Timestamps are in seconds, not milliseconds; News dates and the negative ids below
        // depend on this.
        long created_date = System.currentTimeMillis() / 1000;
		
		/*
		 * Check for a Pinpoint push notification
		 */
        String pinpointTitle = data.getString("pinpoint.notification.title");
        // Pinpoint pushes are handled here in full and never reach the push_tag_id or deeplink
        // logic, so lastTag from an earlier push is not used for them.
        if (pinpointTitle != null && !pinpointTitle.isEmpty()) {
            String pinpointText = data.getString("pinpoint.notification.body");
            String pinpointUrl = data.getString("pinpoint.url");
            // An "opened" event from Pinpoint carries the same keys, and skipping it stops a
            // second news row and notification when the user taps one.
            if (!from.equals("pinpoint.opened")) {

                long feedId = PreferencesFactory.getActiveAppPreferences().getPushFeedTypeId();
                long createdDate = System.currentTimeMillis() / 1000;
                // A negative id built from the current second keeps locally made items apart from
                // server ids, which are positive. Two Pinpoint pushes in the same second share an
                // id; the second row is dropped by CONFLICT_IGNORE and its notification replaces
                // the first. For example, 1700000000 gives id -1700000000.
                News news = new News(createdDate * -1, pinpointTitle, pinpointText, createdDate, createdDate, feedId);
                news.setUrl(pinpointUrl);
                addNewsItemToDb(news);

                Intent activityIntent;
                if (pinpointUrl != null && !pinpointUrl.isEmpty()) {
                    activityIntent = new Intent(getApplicationContext(), NotificationWebActivity.class);
                    activityIntent.putExtra("webview_url", pinpointUrl);
                    activityIntent.putExtra("FEED_ID", PreferencesFactory.getActiveAppPreferences().getPushFeedTypeId());
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    activityIntent = NewsDetailActivity.createIntent(this, news.getId());
                }

                // This replaces any flags already set, so the web branch ends up with only
                // NEW_TASK, the same as the detail branch.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent intent = buildPendingIntent(activityIntent);

                sendNotification(intent, news, null);
            }

            return;
        }

        // A bad or unknown tag id is ignored, and lastTag then keeps the value from the previous
        // push handled by this service instance.
        if(push_tag_id != null){
            try{
                lastTag = PushTag.getTagFromId(Long.valueOf(push_tag_id));
            }
            catch (Exception ex){
            }
        }

        // Zero means "no usable push_id" and sends the push to the fallback branches below.
        long id = 0;
        if (push_id != null) {
            try {
                id = Long.valueOf(push_id);
            } catch (Exception e) {
                e.printStackTrace();
                id = 0;
            }
        }

        // Server news with a real id keeps that id, so a repeated push hits CONFLICT_IGNORE and
        // replaces the same notification.
        if (id != 0 && deepLinkUrl == null) {
            long feedId = PreferencesFactory.getActiveAppPreferences().getPushFeedTypeId();
            String createdDateStr = data.getString("created_date", null);
            if (createdDateStr != null) {
                try {
                    // created_date from the payload is expected in seconds; an unparsable value
                    // keeps the current time.
                    created_date = Long.valueOf(createdDateStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            News news = new News(id, festName, message, created_date, created_date, feedId);
            addNewsItemToDb(news);
            Intent intent = NewsDetailActivity.createIntent(this, news.getId());
            PendingIntent pIntent = buildPendingIntent(intent);
            sendNotification(pIntent, news, lastTag);
            return;
        } else if (deepLinkUrl == null) {
			/* Old style push handling
			 * If bundle has a string "message", then get the message string, if not,
			 * the bundle will have a string "default" we should show
			 */
            if (message == null) {
                message = data.getString("default");

                long createdDate = System.currentTimeMillis() / 1000;
                News news = new News();
                news.setTitle(festName);
                news.setText(message);
                news.setCreatedDate(created_date);
                // The id comes from the current time, but created_date may differ from it; both
                // are in seconds here.
                news.setId(createdDate * -1);
                // Feed -99 marks the old "default" style pushes, apart from the configured push
                // feed.
                news.setFeedId(-99);

                addNewsItemToDb(news);
                Intent intent = NewsDetailActivity.createIntent(this, news.getId());

                PendingIntent pIntent = buildPendingIntent(intent);
                sendNotification(pIntent, news, lastTag);
                return;
            } else {
                long feedId = PreferencesFactory.getActiveAppPreferences().getPushFeedTypeId();
                String pushId = data.getString("id", null);

                long createdDate = System.currentTimeMillis() / 1000;
                // When no "id" key is present, or it does not parse, every push gets the same id
                // of -999999. Later ones are then dropped as duplicates, and their notification
                // replaces the earlier one.
                long newsId = 999999;
                if (pushId != null) {
                    try {
                        newsId = Long.parseLong(pushId);
                    } catch (Exception e) {
                    }

                }
                News news = new News(newsId * -1, festName, message, createdDate, createdDate, feedId);

                ContentValues vals = news.getContentValues(new ContentValues());
                DatabaseFactory.getAppDatabase().insertWithOnConflict("News", vals, SQLiteDatabase.CONFLICT_IGNORE);

                Intent intent = NewsDetailActivity.createIntent(this, news.getId());
                PendingIntent pIntent = buildPendingIntent(intent);
                sendNotification(pIntent, news, lastTag);
                return;
            }
        }

        //parse deep link
        Uri deeplinkUri = Uri.parse(deepLinkUrl);
        DeepLink deepLink = new DeepLink(deeplinkUri);

        //swap active app id
        GlobalPreferences globalPref = PreferencesFactory.getGlobalPreferences();
        String name = PreferencesFactory.getGlobalPreferences().getFestivalName();
        int oldAppId = globalPref.getActiveAppId();
        // The active app is switched so that the fetch below is scoped to the deeplink's app.
        // DeepLinkFetchCallback puts back oldAppId; the test branch puts it back at once.
        globalPref.putActiveAppId(deepLink.getAppId());

        //use appName
        News news = new News();
        news.setTitle(name);
        // A deeplink news item is never written to the database; it only becomes a notification,
        // and its id stays at the News default.
        news.setText(message);
        news.setDeepLinkUri(deepLink.getUri().toString());
        news.setCreatedDate(created_date);

        //build pending intent
        String deepLinkUrlString = news.getDeepLinkUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, DeepLinkActivity.class);
        intent.setData(Uri.parse(deepLinkUrlString));
        PendingIntent pendingIntent = buildPendingIntent(intent);

        // Test pushes skip the network fetch and notify at once.
        if (!isTestPush) {
            DeepLinkFetchCallback callback = new DeepLinkFetchCallback(this, globalPref, oldAppId, pendingIntent, news);

            FestApiClient.getInstance().fetchAndSaveItem(deepLink.getModel(),
                    deepLink.getModelId(),
                    deepLink.getAppId(),
                    callback);
        } else {
            globalPref.putActiveAppId(oldAppId);
            sendNotification(pendingIntent, news, lastTag);
        }
    }

    /**
     * Get the title used for push notifications
     */
    public String getNotificationTitle() {
        return PreferencesFactory.getGlobalPreferences().getFestivalName();
    }

    /**
     * Method that adds news items to the app database
     *
     * @param news - News Object, package com.bridania.master.model. Must be a fully setup object.
     */
    public void addNewsItemToDb(News news) {
        ContentValues vals = news.getContentValues(new ContentValues());
        DatabaseFactory.getAppDatabase().insertWithOnConflict("News", vals, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Method used for sending user push notifications after a broadcast is received.
     *
     * @param pendingIntent - PendingIntent Object.
     * @param news          - News Object, package com.bridania.master.model. Must be a fully setup object.
     */
    public void sendNotification(PendingIntent pendingIntent, News news, PushTag tag) {
        String message = news.getText();
        String name = news.getTitle();
        // The id is cast to int for notify(), so large or negative ids are truncated. Equal
        // truncated ids replace each other's notification.
        long newsId = news.getId();

        // A push with no text gives no notification and no pushReceivedEvent, although the news
        // row may already be stored.
        if (message == null)
            return;

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        int smallNotificationIconId = R.drawable.status_bar_ic;
        String channelId = getString(R.string.default_push_channel_id);
        String channelName = getString(R.string.default_push_channel_name);

        // A tag routes the notification to a channel named after it, so users can mute tags one by
        // one. The channel is created before building, because Android 8+ drops posts to unknown
        // channels.
        if(tag != null){
            channelId = tag.getName();
            channelName = tag.getDisplayName();

        }
        NotificationChannelUtils.createNotificationChannel(this,channelId ,channelName);




        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(smallNotificationIconId)
                .setContentTitle(name)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentText(message)
                .setAutoCancel(true);


        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify((int) newsId, notification);

        //Notify system that a new push has been received
        EventBus.getDefault().post(new pushReceivedEvent());
    }

    /**
     * Helper Method used for creating a PendingIntent from an existing Intent with its parent stack.
     *
     * @param intent - Intent Object, must be a valid intent.
     */
    private PendingIntent buildPendingIntent(Intent intent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Intents that differ only in extras compare equal, so each notification takes a request
        // code of its own; with one shared code the newest extras would replace the older ones.
        return stackBuilder.getPendingIntent(requestCode++, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This will return whether push notifications are enabled for the app, or not.
     *
     * @return - Boolean, true/false as to whether or not the app accepts push notifications.
     */
    public boolean arePushNotificationsEnabled(){
        return PreferencesFactory.getGlobalPreferences().arePushNotificationsEnabled();
    }

    /**
     * Object used as the Event for Push Received (Broadcasted)
     *
     */
    public static class pushReceivedEvent{}
}
