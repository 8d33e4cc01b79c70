/*
 * Finishes a deeplink push once FestApiClient has fetched the linked item. It writes back the
 * active app id that GCMIntentService switched to the deeplink's app, then posts the notification
 * with the pending intent and news built before the fetch. The fetched model is ignored, and
 * service.lastTag is read when the fetch completes, not at construction.
 */
package com.bridania.master.push.gcm;

import android.app.PendingIntent;

import com.bridania.master.api.FestApiClient;
import com.bridania.master.api.FestModel;
import com.bridania.master.model.News;
import com.bridania.master.preferences.GlobalPreferences;

final class DeepLinkFetchCallback implements FestApiClient.FestApiCallback {

    private final GCMIntentService service;
    private final GlobalPreferences globalPreferences;
    /**
     * The app id that was active before the push switched it.
     */
    private final int activeAppId;
    private final PendingIntent pendingIntent;
    private final News news;

    @Override
    public final void onComplete(FestModel object) {
        //reset the active app id
        globalPreferences.putActiveAppId(activeAppId);

        //send the push
        service.sendNotification(pendingIntent, news, service.lastTag);
    }

    DeepLinkFetchCallback(
            GCMIntentService service,
            GlobalPreferences globalPreferences,
            int activeAppId,
            PendingIntent pendingIntent,
            News news
    ) {
        this.service = service;
        this.globalPreferences = globalPreferences;
        this.activeAppId = activeAppId;
        this.pendingIntent = pendingIntent;
        this.news = news;
    }
}
