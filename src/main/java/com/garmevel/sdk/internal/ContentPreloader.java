/*
 * Answers ID tones and manual content requests from a local cache when one matches, or from the
 * content API otherwise, and reports results as local broadcasts. setEnabled drives
 * updatePreloading, which fetches application settings (a Wi-Fi-only flag and a refresh interval
 * in hours), runs an immediate refresh and schedules a repeating alarm whose broadcast triggers
 * refreshPreloadedContent again. Turning it off wipes the stored set, the files and the alarm.
 * Each refresh, and each API answer flagged for preloading, runs preloadContents on an AsyncTask.
 * That task keeps, relinks to a local file, downloads or drops each item, then rewrites the stored
 * set. The enabled flag gates reaction to heard tones, active gates cache use and refreshes, and
 * requestContent, setEnabled and refreshPreloadedContent throw InvalidConfigurationException while
 * the SDK is unconfigured.
 */
package com.garmevel.sdk.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.garmevel.sdk.GarmevelContent;
import com.garmevel.sdk.GarmevelIDTone;
import com.garmevel.sdk.GarmevelImageContent;
import com.garmevel.sdk.GarmevelManager;
import com.garmevel.sdk.GarmevelNotificationContent;
import com.garmevel.sdk.GarmevelVideoContent;
import com.garmevel.sdk.GarmevelWebContent;
import com.garmevel.sdk.PreloadedContent;
import com.garmevel.sdk.exceptions.InvalidConfigurationException;
import com.garmevel.sdk.internal.models.ApplicationResponse;
import com.garmevel.sdk.internal.models.ContentResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

import retrofit2.Response;

/**
 * Caches tone content on local storage so a heard ID tone can be answered without a network round
 * trip. The set of cached items lives in the "contentcache" preferences as JSON strings, and the
 * referenced media files live under files/garmevel-cache.
 */
public class ContentPreloader {
    /**
     * Shared instance handed out by getInstance; it keeps the Context from the first call, and
     * later calls ignore their argument.
     */
    protected static ContentPreloader instance;
    /**
     * Action string of the alarm broadcast; the same value builds both the PendingIntent in
     * updatePreloading and the filter that registers preloadUpdateReceiver, so the two always
     * match.
     */
    private final String preloadUpdateAction = "ACTION_PRELOAD_CACHE_UPDATE";
    private Context context;
    private File cacheDir;
    /**
     * Tracks whether preloadUpdateReceiver is registered with the context, so the disable path
     * unregisters it only after a matching register.
     */
    private boolean receiverRegistered = false;
    /**
     * Set by setEnabled; its only effect is gating whether heard ID tones are answered in
     * idToneReceiver.
     */
    private boolean enabled;
    /**
     * Set by updatePreloading to the same value as enabled; gates cache lookups in loadContent,
     * the alarm-driven refresh and refreshPreloadedContent. It changes at once, before the
     * application fetch returns.
     */
    private boolean active;
    /**
     * PendingIntent handed to AlarmManager; kept so disabling can cancel the repeating broadcast,
     * and null while no alarm has been scheduled.
     */
    private PendingIntent alarmIntent;

    /**
     * Answers an ID tone appearing by looking up content through loadContent and, only when some
     * is found, broadcasting ACTION_PORTAL_CONTENT_ACTIVATED with the content and tone id. A miss
     * or error sends nothing, unlike requestContent.
     */
    private BroadcastReceiver idToneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered in the constructor whatever the enabled state, so this
            // check is what keeps a disabled preloader from answering tones.
            if (!isEnabled()) {
                return;
            }

            final GarmevelIDTone idTone = intent.getParcelableExtra("EXTRA_ID_TONE_HEARD");
            if (idTone != null) {
                loadContent(idTone.getToneId(), new ContentListener() {
                    @Override
                    public void onContent(@Nullable GarmevelContent content) {
                        if (content != null) {
                            new StringBuilder("Content received for ID tone ").append(idTone.getToneId());

                            Intent portalContentActivatedIntent = new Intent("ACTION_PORTAL_CONTENT_ACTIVATED");
                            portalContentActivatedIntent.putExtra("EXTRA_PORTAL_CONTENT_OBJECT", content);
                            portalContentActivatedIntent.putExtra("EXTRA_PORTAL_CONTENT_TONE_ID", idTone.getToneId());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(portalContentActivatedIntent);
                        }
                    }
                });
            }
        }
    };

    /**
     * Fired by the repeating alarm scheduled in updatePreloading; it rebuilds the cache only while
     * preloading is active, and an unconfigured SDK is only printed because onReceive cannot
     * declare the checked exception.
     */
    private BroadcastReceiver preloadUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (active) {
                try {
                    refreshPreloadedContent();
                } catch (InvalidConfigurationException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Creates the cache directory if absent and starts listening for heard ID tones on the local
     * broadcast bus; nothing here depends on the SDK being configured.
     */
    public ContentPreloader(Context context) {
        this.context = context;
        cacheDir = new File(context.getFilesDir(), "garmevel-cache");

        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(idToneReceiver, new IntentFilter("ACTION_ID_TONE_DID_APPEAR"));
    }

    public static ContentPreloader getInstance(Context context) {
        if (instance == null) {
            instance = new ContentPreloader(context);
        }

        return instance;
    }

    /**
     * Turns each cached item into one JSON string for a preferences string set; the factory adds a
     * type label, by default the subclass simple name, to each contentToActivate so
     * deserializeContents can rebuild the right subclass.
     */
    private Set<String> serializeContents(Set<PreloadedContent> checkedContents) {
        Set<String> serializedContentsResult = new HashSet<String>();
        // Every GarmevelContent subtype has to be registered here and in deserializeContents.
        // Otherwise the polymorphic contentToActivate field cannot round-trip through JSON.
        RuntimeTypeAdapterFactory<GarmevelContent> runtimeTypeAdapterFactory = RuntimeTypeAdapterFactory.of(GarmevelContent.class)
                .registerSubtype(GarmevelImageContent.class)
                .registerSubtype(GarmevelVideoContent.class)
                .registerSubtype(GarmevelWebContent.class)
                .registerSubtype(GarmevelNotificationContent.class);

        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(runtimeTypeAdapterFactory)
                .create();

        // Because results go into a HashSet of strings, two items that serialize to identical JSON
        // collapse into one entry.
        for (PreloadedContent checkedContent : checkedContents) {
            serializedContentsResult.add(gson.toJson(checkedContent, PreloadedContent.class));
        }

        return serializedContentsResult;
    }

    /**
     * Delivers content for a tone id to the listener, preferring a cached item whose activating
     * tone matches, else the content API. Only the first content in a response is returned; when
     * that first content is flagged preload, the whole response is also merged into the cache in
     * the background without deleting files. Empty responses, failures and a null response all
     * yield null.
     */
    private void loadContent(long toneId, @NonNull final ContentListener listener) {
        // See if ID tone is among the list of cached ID tones, if so retrieve data from cache
        // Otherwise request content from API
        if (active) {
            Set<PreloadedContent> cachedContents = getPreloadedContents();
            for (PreloadedContent cachedContent : cachedContents) {
                // Ids compare as longs; the first match in HashSet order wins, so duplicates of a
                // tone id give no defined choice. Cached image and video items carry local file
                // paths rather than remote URLs.
                if (cachedContent.activatingTone.getToneId() == toneId) {
                    // Found, return cached content
                    listener.onContent(cachedContent.contentToActivate);
                    return;
                }
            }
        }

        // Cached content not found or preloading not active, request from API
        ApiClient.getInstance().fetchContent(toneId, new ApiCallback<ContentResponse>() {
            @Override
            public void onResult(boolean success, Throwable e, Response<ContentResponse> response) {
                if (success && response != null) {
                    ArrayList<GarmevelContent> content = response.body().getContent();

                    // If we have a preloaded content, cache it
                    if (content.size() > 0) {
                        // Only the first content's preload flag is read; when true, every item in
                        // the response is passed on for caching.
                        if (response.body().data.contents[0].preload) {
                            preloadContents(response.body(), false);
                        }

                        // The caller gets the freshly fetched content with its remote URLs, not
                        // the local copy the background task may write later.
                        listener.onContent(content.get(0));
                    } else {
                        listener.onContent(null);
                    }
                } else {
                    // We have an error
                    listener.onContent(null);
                }
            }
        });
    }

    /**
     * Runs on a background AsyncTask. With clearExisting true it rebuilds the cache from this
     * response alone and deletes every cache file not reused. With it false it adds to the stored set
     * and never deletes files.
     */
    private void preloadContents(final ContentResponse response, final Boolean clearExisting) {
        // Everything, including the final preferences write, happens inside doInBackground, so
        // callers return before the cache changes.
        AsyncTask<Void, Void, Void> preloadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Set<PreloadedContent> availableToCache = response.getContentAndToneAsPreloadedContent();
                // Starts as every file currently in cacheDir; each item that reuses an existing
                // file removes it from this list, and whatever remains is deleted only on a full
                // rebuild.
                ArrayList<File> filesToDelete = new ArrayList<File>(Arrays.asList(cacheDir.listFiles()));
                Set<PreloadedContent> checkedContents;

                // A full rebuild starts from an empty set so items absent from the new response
                // drop out; a merge starts from the stored set and adds to it.
                if (clearExisting) {
                    checkedContents = new HashSet<PreloadedContent>();
                } else {
                    checkedContents = getPreloadedContents();
                }

                for (PreloadedContent currentContent : availableToCache) {
                    // Don't cache Notification or Web content, these can't be cached
                    if (GarmevelNotificationContent.class.isInstance(currentContent.contentToActivate)
                            || GarmevelWebContent.class.isInstance(currentContent.contentToActivate)) {
                        // These items are kept as they came, with no expiry check and no file.
                        checkedContents.add(currentContent);
                        continue;
                    }

                    // Don't cache if the expiration date is not valid
                    if (currentContent.contentToActivate.isPreloaded()
                            && currentContent.contentToActivate.getPreloadExpiration().before(new Date())) {
                        // Expiry is checked only for content marked preloaded: e.g. an expiration
                        // one minute in the past drops the item here, while an unmarked item goes
                        // on whatever its date.
                        continue;
                    }

					/* Check for network connectivity
					 * 1. If no network, or not on WiFi while preloading WiFi only, use already cached images/videos only
					 * 2. Otherwise cache or retrieve cached images/videos
					 */

                    if (!NetworkUtils.isConnected(context) || (isWifiPreloadOnly() && !NetworkUtils.isWifi(context))) {
                        // No network or Wi-Fi disabled, use cached files only
                        if (GarmevelImageContent.class.isInstance(currentContent.contentToActivate)
                                && new File(localPathFor(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl())).exists()) {
                            // Grab local images
                            filesToDelete.remove(new File(localPathFor(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl())));
                            // A new object replaces the fetched one with the same fields but the
                            // local path as its URL; the argument expressions read the old object
                            // before the assignment, so the remote URL is what feeds localPathFor.
                            currentContent.contentToActivate = new GarmevelImageContent(
                                    currentContent.contentToActivate.getId(),
                                    currentContent.contentToActivate.getNotificationText(),
                                    currentContent.contentToActivate.getTitle(),
                                    localPathFor(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl()),
                                    ((GarmevelImageContent) currentContent.contentToActivate).getThumbnailUrl(),
                                    currentContent.contentToActivate.getPreloadExpiration());
                        } else if (GarmevelVideoContent.class.isInstance(currentContent.contentToActivate)
                                && new File(localPathFor(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl())).exists()) {
                            // Grab local videos
                            filesToDelete.remove(new File(localPathFor(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl())));
                            // Same swap for video, which has no thumbnail URL to carry over.
                            currentContent.contentToActivate = new GarmevelVideoContent(
                                    currentContent.contentToActivate.getId(),
                                    currentContent.contentToActivate.getNotificationText(),
                                    currentContent.contentToActivate.getTitle(),
                                    localPathFor(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl()),
                                    currentContent.contentToActivate.getPreloadExpiration());
                        } else {
                            // No local file, preloading disabled so skip
                            continue;
                        }
                    } else {
                        // Network is available and not preloading WiFi only, or on WiFi, download images/videos
                        if (GarmevelImageContent.class.isInstance(currentContent.contentToActivate)) {
                            // An existing file is reused as is even if the remote content has
                            // changed, since only the derived filename is compared.
                            if (!new File(localPathFor(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl())).exists()) {
                                // Download is skipped when the reported size does not fit or the
                                // size check itself fails, leaving the item out of this pass.
                                if (hasSpaceForDownload(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl())) {
                                    // Download but only if file does not exist
                                    downloadFile(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl(), localPathFor(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl()));
                                    currentContent.contentToActivate = new GarmevelImageContent(
                                            currentContent.contentToActivate.getId(),
                                            currentContent.contentToActivate.getNotificationText(),
                                            currentContent.contentToActivate.getTitle(),
                                            localPathFor(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl()),
                                            ((GarmevelImageContent) currentContent.contentToActivate).getThumbnailUrl(),
                                            currentContent.contentToActivate.getPreloadExpiration());
                                    // downloadFile swallows errors, so checking for the file is
                                    // the only way to detect failure. A copy that fails partway
                                    // deletes its partial file, so it fails this check.
                                    if (!new File(localPathFor(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl())).exists()) {
                                        continue; // download failed
                                    }
                                } else {
                                    continue; //can't preload right now
                                }
                            } else {
                                // The file already exists, so it is kept on disk by taking it off
                                // the deletion list, and the item is pointed at it.
                                filesToDelete.remove(new File(localPathFor(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl())));
                                currentContent.contentToActivate = new GarmevelImageContent(
                                        currentContent.contentToActivate.getId(),
                                        currentContent.contentToActivate.getNotificationText(),
                                        currentContent.contentToActivate.getTitle(),
                                        localPathFor(((GarmevelImageContent) currentContent.contentToActivate).getImageUrl()),
                                        ((GarmevelImageContent) currentContent.contentToActivate).getThumbnailUrl(),
                                        currentContent.contentToActivate.getPreloadExpiration());
                            }
                            // File is downloaded, update path to our local path in cacheDir
                        } else if (GarmevelVideoContent.class.isInstance(currentContent.contentToActivate)) {
                            // Video follows the same rules as the image branch above: reuse an
                            // existing file, else download when space allows and keep the item
                            // only if the file then exists.
                            if (!new File(localPathFor(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl())).exists()) {
                                if (hasSpaceForDownload(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl())) {
                                    // Download but only if file does not exist
                                    downloadFile(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl(), localPathFor(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl()));
                                    currentContent.contentToActivate = new GarmevelVideoContent(
                                            currentContent.contentToActivate.getId(),
                                            currentContent.contentToActivate.getNotificationText(),
                                            currentContent.contentToActivate.getTitle(),
                                            localPathFor(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl()),
                                            currentContent.contentToActivate.getPreloadExpiration());
                                    if (!new File(localPathFor(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl())).exists()) {
                                        continue; // download failed
                                    }
                                } else {
                                    continue; //can't preload right now
                                }
                            } else {
                                filesToDelete.remove(new File(localPathFor(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl())));
                                currentContent.contentToActivate = new GarmevelVideoContent(
                                        currentContent.contentToActivate.getId(),
                                        currentContent.contentToActivate.getNotificationText(),
                                        currentContent.contentToActivate.getTitle(),
                                        localPathFor(((GarmevelVideoContent) currentContent.contentToActivate).getVideoUrl()),
                                        currentContent.contentToActivate.getPreloadExpiration());
                            }
                            // File is downloaded, update path to our local path in cacheDir
                        } else {
                            // Other content types are not cached
                            continue;
                        }
                    }

                    // Reached only by items that passed every check; for image and video this
                    // means contentToActivate now names a file in cacheDir.
                    checkedContents.add(currentContent);
                }

                // Deletion waits until every item has been checked so reused files are off the
                // list first; a merge deletes nothing.
                if (clearExisting) {
                    for (File fileToDelete : filesToDelete) {
                        fileToDelete.delete();
                    }
                }

                // The stored set is replaced wholesale with checkedContents; apply updates the
                // in-memory preferences at once and writes to disk later.
                SharedPreferences.Editor updatedPreferences = context.getSharedPreferences("contentcache", Context.MODE_PRIVATE)
                        .edit()
                        .putStringSet("preloadedContents", serializeContents(checkedContents));
                updatedPreferences.apply();

                return null;
            }
        };
        preloadTask.execute();
    }

    /**
     * Copies the URL body to localPath in 1 KB chunks. Any exception is swallowed and deletes the
     * partial file; streams are not closed on failure.
     */
    private void downloadFile(String downloadUrl, String localPath) {
        try {
            URL url = new URL(downloadUrl);
            URLConnection ucon = url.openConnection();
            ucon.connect();

            InputStream is = new BufferedInputStream(url.openStream());
            OutputStream os = new FileOutputStream(localPath);

            byte[] data = new byte[1024];
            int current;

            // read returns -1 at end of stream and otherwise the count filled, so writing only
            // current bytes keeps a short last chunk from adding stale buffer bytes; e.g. a
            // 2,500-byte body is copied as 1024, 1024 and 452.
            while ((current = is.read(data)) != -1) {
                os.write(data, 0, current);
            }

            // Cleanup
            os.flush();
            os.close();
            is.close();
        } catch (Exception e) {
            new StringBuilder("Error caching file: ").append(e.getMessage());
            new File(localPath).delete();
        }
    }

    /**
     * Opens a connection only to read the Content-Length header and compares it to free space on
     * the data partition. getContentLength gives -1 when the length is unknown, so such a download
     * passes unless free space is also reported as -1; getAvailableStorage returns -1 on error,
     * which makes every known size fail. A malformed URL or I/O error returns false.
     */
    private boolean hasSpaceForDownload(String downloadUrl) {
        try {
            URL url = new URL(downloadUrl);
            URLConnection ucon = url.openConnection();
            ucon.connect();

            // Strictly less than: e.g. 500 bytes reported with 500 bytes free is refused.
            if (ucon.getContentLength() < getAvailableStorage()) {
                return true;
            } else {
                return false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Maps a remote URL to a file in cacheDir named by URLUtil.guessFileName, e.g. a URL ending in
     * /media/clip.mp4 becomes cacheDir/clip.mp4. Only the guessed name is kept, so two URLs ending
     * in the same name share one cache file.
     */
    private String localPathFor(String urlString) {
        String filename = URLUtil.guessFileName(urlString, null, null);
        return new File(cacheDir, filename).getAbsolutePath();
    }

    /**
     * Inverse of serializeContents; the subtype list must match it exactly so each stored type
     * label maps back to its class.
     */
    private Set<PreloadedContent> deserializeContents(Set<String> serializedContents) {
        Set<PreloadedContent> preloadedContents = new HashSet<PreloadedContent>();
        RuntimeTypeAdapterFactory<GarmevelContent> runtimeTypeAdapterFactory = RuntimeTypeAdapterFactory.of(GarmevelContent.class)
                .registerSubtype(GarmevelImageContent.class)
                .registerSubtype(GarmevelVideoContent.class)
                .registerSubtype(GarmevelWebContent.class)
                .registerSubtype(GarmevelNotificationContent.class);

        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(runtimeTypeAdapterFactory)
                .create();

        for (String serializedContent : serializedContents) {
            // Each call builds new objects, so changing them leaves the stored set untouched until
            // preloadContents writes a set back.
            preloadedContents.add(gson.fromJson(serializedContent, PreloadedContent.class));
        }

        return preloadedContents;
    }

    /**
     * Stores the alarm interval in milliseconds under the key getRefreshRate reads.
     */
    private void setRefreshRate(long milliseconds) {
        context.getSharedPreferences("contentcache", Context.MODE_PRIVATE)
                .edit()
                .putLong("preloadrefreshrate", milliseconds)
                .apply();
    }

    /**
     * Switches preloading on or off. On: fetches application settings and, once they arrive,
     * stores them, refreshes the cache and schedules the repeating alarm, while the alarm receiver
     * is registered right away. Off: drops the stored set, deletes every cache file in the
     * background, cancels the alarm and unregisters the receiver.
     */
    private void updatePreloading(boolean updatedActive) throws InvalidConfigurationException {
        if (SdkController.getInstance().getStatus() == GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED) {
            throw new InvalidConfigurationException();
        }

        // Update preloading status based on enabled state
        this.active = updatedActive;

        // If enabled, load parameters from server, otherwise, clean everything up
        if (updatedActive) {
            // Fetch application details
            ApiClient.getInstance().fetchApplication(new ApiCallback<ApplicationResponse>() {
                @Override
                public void onResult(boolean result, @Nullable Throwable error, @NonNull Response<ApplicationResponse> response) {
                    if (result) {
                        // Only the first application in the response supplies settings; with none,
                        // the previously stored Wi-Fi flag and refresh rate stay in force, and the
                        // refresh and alarm below still run.
                        if (response.body().data.apps.length > 0) {
                            ApplicationResponse.Data.Apps application = response.body().data.apps[0];
                            storeWifiPreloadOnly(application.cacheOnWifiOnly);

                            // Update preload refresh frequency
                            int millisecondsInHour = 60 * 60 * 1000;
                            // cacheRefreshRate counts hours: e.g. 6 gives 6 × 3,600,000 =
                            // 21,600,000 ms.
                            setRefreshRate(application.cacheRefreshRate * millisecondsInHour);
                        }

                        try {
                            // Refresh as soon as we have preloading parameters i.e. app returned from API
                            refreshPreloadedContent();
                        } catch (InvalidConfigurationException e) {
                            e.printStackTrace();
                        }

                        Intent alarmIntent = new Intent(preloadUpdateAction);
                        int alarmCode = SdkController.getInstance().getApplication().getApplicationInfo().uid;
                        // The request code is this app's uid and FLAG_UPDATE_CURRENT reuses a
                        // matching PendingIntent, and setting an alarm with an equal PendingIntent
                        // replaces the earlier one, so enabling again reschedules rather than
                        // adding a second alarm.
                        ContentPreloader.this.alarmIntent = PendingIntent.getBroadcast(context, alarmCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Set repeating intent
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // getRefreshRate sees the value just written because apply updates the
                        // in-memory preferences immediately; the first alarm fires one interval
                        // from now and then roughly every interval, waking the device.
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, new DateTime().plus(getRefreshRate()).getMillis(), getRefreshRate(), ContentPreloader.this.alarmIntent);
                    }
                }
            });

            // Listen for the repeating cache update broadcast
            context.registerReceiver(preloadUpdateReceiver, new IntentFilter(preloadUpdateAction));
            receiverRegistered = true;
        } else {
            // Cleared in memory at once by apply, so getPreloadedContents returns an empty set
            // right away even though file deletion runs later.
            SharedPreferences.Editor updatedPreferences = context.getSharedPreferences("contentcache", Context.MODE_PRIVATE).edit();
            updatedPreferences.remove("preloadedContents").apply();
            clearCache();

            // Remove repeating broadcast sender
            if (alarmIntent != null) {
                alarmIntent.cancel();
            }

            alarmIntent = null;

            // Remove the cache update receiver
            if (receiverRegistered) {
                SdkController.getInstance().getApplication().unregisterReceiver(preloadUpdateReceiver);
                receiverRegistered = false;
            }
        }
    }

    /**
     * A false value removes the key instead of storing false; isWifiPreloadOnly then falls back to
     * its default false, so the two are equivalent.
     */
    private void storeWifiPreloadOnly(boolean wifiPreloadOnly) {
        SharedPreferences.Editor updatedPreferences;
        SharedPreferences sharedPreferences;

        sharedPreferences = context.getSharedPreferences("contentcache", Context.MODE_PRIVATE);
        updatedPreferences = (wifiPreloadOnly) ? sharedPreferences.edit().putBoolean("wifipreloadonly", wifiPreloadOnly) : sharedPreferences.edit().remove("wifipreloadonly");

        updatedPreferences.apply();
    }

    private boolean isWifiPreloadOnly() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("contentcache", Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("wifipreloadonly", false);
    }

    /**
     * The default of 43,200,000 ms is 12 hours, used until an application response stores a rate.
     */
    private long getRefreshRate() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("contentcache", Context.MODE_PRIVATE);

        return sharedPreferences.getLong("preloadrefreshrate", 43200000L);
    }

    /**
     * Deletes the files inside cacheDir, not the directory itself, on a background task, so files
     * may still exist briefly after updatePreloading returns.
     */
    private void clearCache() {
        AsyncTask<Void, Void, Void> cacheCleanup = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (File cacheFile : cacheDir.listFiles()) {
                    cacheFile.delete();
                }
                return null;
            }
        };

        cacheCleanup.execute();
    }

    /**
     * Returns free bytes on the data partition as available blocks times block size, or -1 if
     * StatFs fails.
     */
    private long getAvailableStorage() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            stat.restat(Environment.getDataDirectory().getPath());

            // If version is 4.3 or later use BlockSizeLong otherwise revert to deprecated routine
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                // The cast makes the multiplication long: e.g. 1,000,000 blocks of 4,096 bytes is
                // 4,096,000,000, which would overflow int.
                return (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Manual lookup for a tone: unlike the heard-tone path it ignores the enabled flag and always
     * broadcasts, either ACTION_PORTAL_CONTENT_FETCHED with the content or a fetch failure
     * carrying the tone id.
     */
    public void requestContent(final long toneId) throws InvalidConfigurationException {
        if (SdkController.getInstance().getStatus() == GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED) {
            throw new InvalidConfigurationException();
        }

        loadContent(toneId, new ContentListener() {
            @Override
            public void onContent(@Nullable GarmevelContent content) {
                if (content != null) {
                    new StringBuilder("Content fetched for ID tone ").append(toneId);

                    Intent portalContentFetchedIntent = new Intent("ACTION_PORTAL_CONTENT_FETCHED");
                    portalContentFetchedIntent.putExtra("EXTRA_PORTAL_CONTENT_OBJECT", content);
                    portalContentFetchedIntent.putExtra("EXTRA_PORTAL_CONTENT_TONE_ID", toneId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(portalContentFetchedIntent);
                } else {
                    // Send a fetch failure broadcast if fetch was invoked manually but no content
                    // exists. Automated requests send no fetch failure.
                    Intent portalContentFetchFailureIntent = new Intent("ACTION_PORTAL_CONTENT_FETCH_FAILURE");
                    portalContentFetchFailureIntent.putExtra("EXTRA_PORTAL_CONTENT_TONE_ID", toneId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(portalContentFetchFailureIntent);
                }
            }
        });
    }

    /**
     * Stores the flag that gates heard-tone handling, then applies the same value to preloading,
     * so the two flags move together through this method.
     */
    public void setEnabled(boolean enabled) throws InvalidConfigurationException {
        if (SdkController.getInstance().getStatus() == GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED) {
            throw new InvalidConfigurationException();
        }

        // Update local flag
        this.enabled = enabled;

        // Update preloading status based on enabled state
        updatePreloading(this.enabled);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Fetches the root content list and rebuilds the cache from it, deleting files no kept item
     * uses. Does nothing while preloading is inactive, and a failed fetch leaves the existing
     * cache as it is.
     */
    public void refreshPreloadedContent() throws InvalidConfigurationException {
        if (SdkController.getInstance().getStatus() == GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED) {
            throw new InvalidConfigurationException();
        }

        if (active) {
            ApiClient.getInstance().fetchRootContent(new ApiCallback<ContentResponse>() {
                @Override
                public void onResult(boolean result, @Nullable Throwable error, @NonNull Response<ContentResponse> response) {
                    if (result && response != null) {
                        preloadContents(response.body(), true);
                    }
                }
            });
        }
    }

    /**
     * Reads the stored string set, defaulting to empty, so a never-written or cleared cache yields
     * an empty set.
     */
    public Set<PreloadedContent> getPreloadedContents() {
        return deserializeContents(context.getSharedPreferences("contentcache", Context.MODE_PRIVATE).getStringSet("preloadedContents", new HashSet<String>()));
    }

    /**
     * Receives the lookup result; null means no content, an empty response or a failed request.
     */
    private interface ContentListener {
        public void onContent(@Nullable GarmevelContent content);
    }
}
