/*
 * Connects an audio-tone listening SDK to the app's proximity rules, news feed and notifications.
 * The constructor sets up a GarmevelManager from the stored API key, starts listening, and
 * registers two local broadcast receivers. The first receiver handles heard tones: it either
 * triggers a proximity rule found through getRuleIdForTone, or asks a GarmevelContentManager to
 * fetch content for the tone id. The second receiver takes fetched content, saves it as a News row
 * and posts a notification that opens NewsDetailActivity. Both receivers read the static fields,
 * so init must run before getApplicationContext returns anything but null.
 */
package com.bridania.master.garmevel;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.bridania.master.R;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.ProximityManager;
import com.bridania.master.proximity.models.Rule;
import com.bridania.master.social.news.NewsDetailActivity;
import com.bridania.master.util.NotificationChannelUtils;
import com.bridania.master.util.TimeUtils;
import com.garmevel.sdk.GarmevelContent;
import com.garmevel.sdk.GarmevelContentManager;
import com.garmevel.sdk.GarmevelIDTone;
import com.garmevel.sdk.GarmevelImageContent;
import com.garmevel.sdk.GarmevelManager;
import com.garmevel.sdk.GarmevelSmartListeningManager;
import com.garmevel.sdk.GarmevelVideoContent;
import com.garmevel.sdk.GarmevelWebContent;
import com.garmevel.sdk.exceptions.InvalidConfigurationException;
import com.garmevel.sdk.exceptions.RecordingPermissionMissingException;
import com.garmevel.sdk.exceptions.RecordingUnavailableException;

/**
 * Wires the GARMEVEL SDK into the app. State is static and gets overwritten on each construction; the
 * receivers registered by earlier instances stay registered.
 */
public class FestGarmevelManager {
    private static final String TAG = "FestGarmevelManager";

    /**
     * Read by the tone receiver at broadcast time, not captured, so receivers from earlier
     * constructions use the most recently configured manager.
     */
    private static GarmevelManager garmevelManager;
    /**
     * Assigned only when proximity is enabled, and used only in the proximity branch of the tone
     * receiver.
     */
    private static ProximityManager proximityManager;
    /**
     * Set first in the constructor so that getApplicationContext already works when the receivers
     * are called.
     */
    private static Context appContext;
    /**
     * Read at each broadcast, so the latest construction decides the branch for every registered
     * tone receiver.
     */
    private static boolean proximityEnabled;

    /**
     * Stored in the News row and passed to the detail screen; "notification" stays the type when
     * the content is not video, image or web.
     */
    public static final String GARMEVEL_TYPE_NOTIFICATION = "notification";
    public static final String GARMEVEL_TYPE_VIDEO = "video";
    public static final String GARMEVEL_TYPE_IMAGE = "image";
    public static final String GARMEVEL_TYPE_WEB = "web";

    /**
     * Order matters: the GARMEVEL manager must exist before listening starts and before the
     * smart-listening and content managers are built around it. Receivers are registered last, so
     * tones heard before that point are not delivered here.
     */
    public FestGarmevelManager(Application application, boolean proximityEnabled) {

        //Proximity setup, if necessary
        FestGarmevelManager.proximityEnabled = proximityEnabled;
        appContext = application.getApplicationContext();

        // The API key comes from the active app preferences each time an instance is built.
        garmevelManager = GarmevelManager.getConfiguredInstance(PreferencesFactory.getActiveAppPreferences().getGarmevelApiKey(), application);

        // Each listening failure is only printed, so construction goes on and the receivers are
        // still registered even without a recording permission.
        try {
            garmevelManager.startListening();
        }
        catch (RecordingPermissionMissingException e) {
            e.printStackTrace();
        }
        catch (InvalidConfigurationException e) {
            e.printStackTrace();
        }
        catch (RecordingUnavailableException e) {
            e.printStackTrace();
        }

        if(proximityEnabled){
            // An existing ProximityManager singleton is reused; otherwise it is initialised with
            // the application context and then fetched.
            if (ProximityManager.getInstance() != null) {
                proximityManager = ProximityManager.getInstance();
            }
            else {
                ProximityManager.init(appContext);
                proximityManager = ProximityManager.getInstance();
            }
        }

        // The smart-listening manager is a local used only to switch the feature on; it is not
        // kept after construction.
        GarmevelSmartListeningManager smartListeningManager = new GarmevelSmartListeningManager(garmevelManager);

        try {
            smartListeningManager.setEnabledOnSdk(true);
        }
        catch (InvalidConfigurationException e) {
            e.printStackTrace();
        }

        // Persistent listening follows the user's background-listening preference as read at
        // construction time.
        garmevelManager.setPersistentListeningEnabled(PreferencesFactory.getActiveAppPreferences().hasGarmevelBackgroundListeningEnabled());

        BroadcastReceiver tonesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle data = intent.getExtras();
                // The heard tone arrives as a parcelable under "EXTRA_ID_TONE_HEARD".
                GarmevelIDTone tone = data.getParcelable("EXTRA_ID_TONE_HEARD");

                // Proximity mode maps the tone to a rule id and triggers it. Otherwise GARMEVEL
                // content is fetched only if the user enabled notifications. The result comes back
                // through the content receiver below.
                if(FestGarmevelManager.proximityEnabled){
                    // If no rule matches the tone, getRuleIdForTone returns "0" and rule "0" is
                    // triggered.
                    String ruleId = getRuleIdForTone(String.valueOf(tone.getToneId()));

                    proximityManager.triggerRule(ruleId, true, 0);
                }
                else if(PreferencesFactory.getActiveAppPreferences().isGarmevelNotificationsEnabledByUser()){
                    // A new content manager is built for each tone rather than shared.
                    GarmevelContentManager contentManager = new GarmevelContentManager(garmevelManager);

                    try {
                        contentManager.fetchContentForId(tone.getToneId());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Only one of the two tone actions reaches this receiver, chosen by the constructor
        // argument, not by the static flag.
        if(proximityEnabled){
            LocalBroadcastManager.getInstance(application.getApplicationContext()).registerReceiver(tonesReceiver, new IntentFilter("ACTION_ID_TONE_HEARD_ITERATION"));
        }
        else{
            LocalBroadcastManager.getInstance(application.getApplicationContext()).registerReceiver(tonesReceiver, new IntentFilter("ACTION_ID_TONE_DID_APPEAR"));
        }

        BroadcastReceiver garmevelContentReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle data = intent.getExtras();
                GarmevelContent content = data.getParcelable("EXTRA_PORTAL_CONTENT_OBJECT");

                // The current time in milliseconds becomes the News id, and after an int cast it
                // is also the request code and notification id. The cast keeps only the low 32
                // bits, so 4294967297 becomes 1.
                long newsId = TimeUtils.getCurrentTimeMillis();
                // The static application context is used instead of the receiver's context
                // parameter.
                Context applicationContext = getApplicationContext();

                NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

                // Defaults hold when the content matches none of the subclasses below: the type
                // stays "notification" and the URL stays null.
                String contentType = GARMEVEL_TYPE_NOTIFICATION;
                String contentTitle="";
                String contentText="";
                String contentUrl=null;

                contentTitle = content.getTitle();
                contentText = content.getNotificationText();

                // The first matching subclass decides both the URL getter and the type string.
                if (content instanceof GarmevelVideoContent) {
                    contentUrl = ((GarmevelVideoContent) content).getVideoUrl();
                    contentType = GARMEVEL_TYPE_VIDEO;
                }
                else if (content instanceof GarmevelImageContent) {
                    contentUrl = ((GarmevelImageContent) content).getImageUrl();
                    contentType = GARMEVEL_TYPE_IMAGE;
                }
                else if (content instanceof GarmevelWebContent) {
                    contentUrl = ((GarmevelWebContent) content).getUrl();
                    contentType = GARMEVEL_TYPE_WEB;
                }

                // Open the news detail screen for this content on click
                Intent detailIntent = new Intent(applicationContext, NewsDetailActivity.class);
                // The same newsId is saved below as the News id, so the detail screen and the
                // stored row share one key.
                detailIntent.putExtra("news_id", newsId);
                detailIntent.putExtra("showTitle", false);
                detailIntent.putExtra("garmevel_content_type", contentType);
                detailIntent.putExtra("garmevel_content_url", contentUrl);

                // The "garmevel" channel is created before building, because the builder below
                // posts to that channel id.
                NotificationChannelUtils.createNotificationChannel(appContext, "garmevel", "Garmevel");

                // FLAG_ONE_SHOT lets the PendingIntent fire only once. The newsId-based request
                // code keeps separate notifications from sharing one intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, (int) newsId, detailIntent, PendingIntent.FLAG_ONE_SHOT);

                Notification notification = new NotificationCompat.Builder(applicationContext, "garmevel")
                        .setSmallIcon(R.drawable.status_bar_ic)
                        .setContentTitle(contentTitle)
                        .setContentIntent(pendingIntent)
                        .setContentText(contentText)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                        .setAutoCancel(true)
                        .build();

                // Sound and vibration are OR-ed into the built notification's defaults, keeping
                // any bits the builder already set.
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // create a News object and save to DB
                long feedTypeId = PreferencesFactory.getActiveAppPreferences().getGarmevelFeedTypeId();
                // The date is stored in seconds, while newsId stays in milliseconds.
                long dateCreated = System.currentTimeMillis()/1000;
                // The same seconds value is passed for both date arguments.
                News news = new News(newsId, contentTitle, contentText, dateCreated, dateCreated, feedTypeId, contentType, contentUrl);
                ContentValues values = new ContentValues();
                // The News object fills the ContentValues; the returned instance is the one
                // persisted.
                values = news.getContentValues(values);
                // The row is written with the table and id column names taken from News.LOADER.
                ModelCore.getCore().persistData(
                        DatabaseFactory.getAppDatabase(),
                        News.LOADER.getTableName(),
                        News.LOADER.getIdColumnName(),
                        values
                );

                // Posting comes after the save, so the row already exists by the time the
                // notification can be tapped.
                notificationManager.notify((int)newsId, notification);
            }
        };

        // The content receiver is registered in both modes, though only the non-proximity branch
        // requests content.
        LocalBroadcastManager.getInstance(application.getApplicationContext()).registerReceiver(garmevelContentReceiver, new IntentFilter("ACTION_PORTAL_CONTENT_FETCHED"));

    }

    /**
     * The instance is discarded; every effect lives in the static fields and the registered
     * receivers, so each call adds another pair of receivers.
     */
    public static final void init(Application application, boolean proximityEnabled){
        new FestGarmevelManager(application, proximityEnabled);
    }

    /**
     * Converts a tone id into the id of the matching proximity rule. For example, a tone matching
     * a rule with id 5 gives "5".
     */
    public static String getRuleIdForTone(String toneId){
        Rule rule = Rule.getRuleForTone(toneId);

        return rule != null ? String.valueOf(rule.id) : "0";
    }

    /**
     * Returns null until the first construction has run.
     */
    public static Context getApplicationContext() {
        return appContext;
    }

}
