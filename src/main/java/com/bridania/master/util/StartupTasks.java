/*
 * Refreshes app data at startup and syncs locally changed user data with the server. The
 * constructor starts three background tasks: one downloads the active app's package JSON and loads
 * it into ModelCore, and the other two refresh cached tab-activity and live-chat files through
 * FileFetcher. The package path runs through downloadPackage, which hands the JSON, or null when
 * there is no network, to a PackageListener callback. On a first run that callback uses a bundled
 * asset package when nothing was downloaded; on later runs it starts UserDataUploadTask. That task
 * gathers dirty likes, tries and schedule entries with user and device info into one JSON post,
 * and clears the dirty flags only after an HTTP 200 reply.
 */
package com.bridania.master.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.bridania.master.api.FestApiClient;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.eventalert.Alert;
import com.bridania.master.filefetcher.AssetFile;
import com.bridania.master.filefetcher.FileFetcher;
import com.bridania.master.model.POI;
import com.bridania.master.model.PushTag;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.push.gcm.GCMUtils;
import com.bridania.master.userdb.ArtistLike;
import com.bridania.master.userdb.MapPinItemSaved;
import com.bridania.master.userdb.ScheduledEvent;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class StartupTasks {
    
    /**
     * Log tag shared by every Timber call in this class and its nested tasks.
     */
    final static String TAG = StartupTasks.class.getSimpleName();
    /**
     * PACKAGE_FOLDER and PACKAGE_FILE bracket the bundled asset path built in StartupDataTask: for
     * app 12 and language code L with a "/" separator, the path is "pkgs/12/L/package.json".
     */
    public final static String PACKAGE_FOLDER = "pkgs" + File.separator;
    public final static String PACKAGE_FILE = File.separator + "package.json";
    
    /**
     * Callback for the owner of a StartupTasks; it is invoked on the main thread from
     * StartupDataTask.onPostExecute.
     */
    public interface StartupTasksListener {
        public void onStartupTasksUpdated();
    }
    
    /**
     * Each task is started through Utils.executeSafely and runs independently of the others; only
     * StartupDataTask reports back through the listener.
     */
    public StartupTasks(Context context, StartupTasksListener listener) {
        
        Utils.executeSafely(new StartupDataTask(context, listener));
        Utils.executeSafely(new TabActivityFileTask());
        Utils.executeSafely(new LiveChatFileTask());
    }

    // Downloads the package for the given app, or reports null when there is no network
    private static void downloadPackage(Context context, int appId, PackageListener listener) {
        if (Utils.hasNetwork(context)) {
            // The device language is mapped to the language the server expects before it is sent
            // with the request.
            String localeLanguage = LanguageUtils.getRequiredServerLanguage(LanguageUtils.getDeviceLanguage()).getLanguageCode();

            // The V2 endpoint also needs the per-app token stored in global preferences; both
            // endpoints forward the downloaded JSON to the same listener.
            if (PreferencesFactory.getGlobalPreferences().useV2Package()) {
                String token = PreferencesFactory.getGlobalPreferences().getTokenForAppId(appId);
                FestApiClient.getInstance().downloadV2Package(appId, token, localeLanguage, json -> listener.onPackageDownloaded(json));
            } else {
                FestApiClient.getInstance().downloadPackage(appId, localeLanguage, json -> listener.onPackageDownloaded(json));
            }
        } else {
            // Without network the listener is called right away, on the calling thread, with null,
            // so every listener must treat null as no download.
            listener.onPackageDownloaded(null);
        }
    }
    
    /**
     * Runs the package refresh off the main thread and notifies the StartupTasksListener after
     * doInBackground returns.
     */
    final static class StartupDataTask extends AsyncTask {

        Context context;
        StartupTasksListener listener;

        public StartupDataTask(Context context, StartupTasksListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread once doInBackground has returned; the listener receives no
            // result value.
            listener.onStartupTasksUpdated();
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            final ModelCore core = ModelCore.getCore();
            // The purge happens before the download is requested, whether or not new data arrives
            // afterwards.
            core.purgeCache();

            // appId only decides which package is requested; the callback re-reads the active id,
            // so if the active app changes before the callback runs, the data is written to that
            // app's database.
            final int appId = PreferencesFactory.getGlobalPreferences().getActiveAppId();

            PackageListener packageListener = new PackageListener() {
                @Override
                public void onPackageDownloaded(String json) {
                    int activeAppId = PreferencesFactory.getGlobalPreferences().getActiveAppId();

                    // A first run must end up with some data, so a bundled asset package is used
                    // when the download is null or empty; on later runs an empty download simply
                    // leaves the existing data in place.
                    if(PreferencesFactory.getActiveAppPreferences().isFirstRun()) {
                        InputStream inputStream = null;

                        if (json != null && !json.isEmpty()) {
                            inputStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                        }
                        else {
                            try {
                                Timber.tag(TAG).d("Couldn't retrieve package. Loading the asset package");
                                AssetManager assets = ContextHelper.getApplicationContext().getAssets();
                                String bestMatchLanguage = LanguageUtils.getBestMatchLanguage();
                                // Any failure to open the asset, such as a missing language
                                // folder, is printed and leaves inputStream null.
                                inputStream = assets.open(PACKAGE_FOLDER + activeAppId + File.separator + bestMatchLanguage + PACKAGE_FILE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // markFirstRun is reached only when a stream was loaded; with neither a
                        // download nor an asset, neither updateCoreData nor markFirstRun is
                        // called.
                        if (inputStream != null) {
                            core.updateCoreData(inputStream, DatabaseFactory.getAppDatabase(activeAppId), false);
                            PreferencesFactory.getActiveAppPreferences().markFirstRun();
                        }
                    } else {
                        if(json != null && !json.isEmpty()) {
                            InputStream inputStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                            core.updateCoreData(inputStream, DatabaseFactory.getAppDatabase(activeAppId), false);
                        }
                        // The user data upload follows every non-first-run callback, even when no
                        // package arrived, and is never started from the first-run branch.
                        Utils.executeSafely(new UserDataUploadTask());
                    }
                }
            };

            // doInBackground returns null as soon as downloadPackage returns; in the no-network
            // case the callback has already run by then.
            downloadPackage(context, appId, packageListener);

            return null;
        }
    }

    /**
     * Posts all locally changed user data in one request and clears each item's dirty flag only
     * after a 200 reply, so items from a failed post are sent again on a later run.
     */
    public static class UserDataUploadTask extends AsyncTask<Object, Object, Object> {
        /**
         * Process-wide flag shared by all instances: a run that finds it set returns at once, and
         * every return of a run that set it clears it again.
         */
        private static volatile boolean isUploading = false;

        /**
         * Built once, when the class is initialised, from the server host stored at that moment;
         * later host changes in preferences do not alter it.
         */
        private static final String uploadUrl = PreferencesFactory.getGlobalPreferences().getServerHost()
                + "/api/Fest.svc/packet/post/";

        @Override
        protected Void doInBackground(Object... params) {
            Timber.tag(TAG).d("start posting user data");

            if (isUploading) {
                Timber.tag(TAG).d("already uploading");
                return null;
            } else {
                isUploading = true;
            }

            Timber.tag(TAG).d("posting data");

            // These lists keep the items that were written into the JSON, so that exactly those
            // items have their dirty flags cleared after a successful post.
            List<ArtistLike> artists = new ArrayList<>();
            List<ScheduledEvent> events = new ArrayList<>();
            List<MapPinItemSaved> mapPinItems = new ArrayList<>();
            List<POI> pois = new ArrayList<>();

            // If this stored id is empty it is replaced below by GCMUtils.getRegistrationId, and
            // the final value is saved back to both preference stores.
            String registrationId = PreferencesFactory.getGCMPreferences().getGCMRegistrationId();
            String json;
            
            try {
                String udid = PreferencesFactory.getGlobalPreferences().getDeviceId();
                String facebookId = returnFacebookId();
                // The advertising id is fetched inside the try, so any failure there falls to the
                // generic catch and abandons the whole upload.
                String adId = AdvertisingIdClient.getAdvertisingIdInfo(ContextHelper.getApplicationContext()).getId();
                // FacebookId and the Facebook token are added only when preferences report a
                // Facebook login, whether or not a Profile is loaded.
                boolean isFacebookUserLoggedIn = PreferencesFactory.getActiveSocialPreferences().isFacebookLoggedIn();
                
                JSONObject allPackets = new JSONObject();
                Database db = DatabaseFactory.getUserDatabase();

                //put artists and pois
                {
                    //Likes
                    JSONObject likesObj = new JSONObject();
                    JSONArray likesArray = new JSONArray();

                    // Each dirty artist id yields one packet with ArtistId, IsLike as 1 or 0, and
                    // PhoneDateUnix; the like state and time come from a second ArtistLike built
                    // from the same id.
                    List<Long> artistIds = ArtistLike.getDirtyArtists(db);
                    for (Long artistId : artistIds) {
                        ArtistLike artist = new ArtistLike(artistId);
                        artists.add(artist);
                        JSONObject artistObject = new JSONObject();
                        ArtistLike artistFresh = new ArtistLike(artist.getId());
                        artistObject.put("ArtistId", artist.getId());
                        artistObject.put("IsLike", (artistFresh.isLiked()) ? 1 : 0);
                        artistObject.put("PhoneDateUnix", artistFresh.getLikedTime());
                        likesArray.put(artistObject);
                    }

                    //MapPin likes
                    JSONObject mapPinLikesObject = new JSONObject();
                    JSONArray mapPinLikesArray = new JSONArray();

                    // Dirty map pin ids are read from the app database, while the artist, try and
                    // event lists come from the user database.
                    List<Long> mapPinIds = POI.getAllDirtyMapPinItemIds(DatabaseFactory.getAppDatabase());

                    ModelCore core = ModelCore.getCore();
                    for (Long mapPinId : mapPinIds) {
                        // The pois list keeps this POI built from the id, for clearing later; the
                        // like state and time are read from the model that ModelCore returns.
                        POI poi = new POI(mapPinId);
                        pois.add(poi);
                        JSONObject poiItem = new JSONObject();
                        try {
                            poi = (POI)core.requestModel(Model.ModelType.POI, mapPinId, false);
                        } catch (JSONException e) {
                            Timber.tag(TAG).e("JSON exception");
                            isUploading = false;
                            return null;
                        }

                        poiItem.put("IsLike", (poi.isFavorited()) ? 1 : 0);
                        poiItem.put("MapPinId", mapPinId);
                        poiItem.put("PhoneDateUnix", poi.getLikedTime());
                        mapPinLikesArray.put(poiItem);
                    }

                    mapPinLikesObject.put("LikePackets", mapPinLikesArray);
                    
                    allPackets.put("MapPinLikes", mapPinLikesObject);
                    
                    
                    likesObj.put("LikePackets", likesArray);
                    likesObj.put("Udid", udid);
                    if(isFacebookUserLoggedIn) {
                        likesObj.put("FacebookId", facebookId);
                    }
                    allPackets.put("Likes", likesObj);
                }
                //put mapPinItems
                {
                    JSONObject mapPinTriesObj = new JSONObject();
                    JSONArray triesArray = new JSONArray();

                    // Tries are collected only when My Menu is enabled; otherwise TryPackets is
                    // sent as an empty array, still with Udid and, when logged in, FacebookId.
                    if(PreferencesFactory.getActiveAppPreferences().hasMyMenuEnabled()) {
                        List<Long> mapPinItemIds = MapPinItemSaved.getDirtyMapPins(db);
                        // A null id list is treated like an empty one.
                        if (mapPinItemIds != null) {
                            for (Long mapPinItemId : mapPinItemIds) {
                                MapPinItemSaved saved = new MapPinItemSaved(mapPinItemId);
                                mapPinItems.add(saved);
                                JSONObject mapPinItem = new JSONObject();
                                mapPinItem.put("MenuItemId", saved.getId());
                                mapPinItem.put("IsTry", (saved.isTried()) ? 1 : 0);
                                mapPinItem.put("PhoneDateUnix", saved.getTriedTime());
                                triesArray.put(mapPinItem);
                            }
                        }
                    }
                    
                    mapPinTriesObj.put("TryPackets", triesArray);
                    mapPinTriesObj.put("Udid", udid);
                    if(isFacebookUserLoggedIn) {
                        mapPinTriesObj.put("FacebookId", facebookId);
                    }


                    allPackets.put("MapPinItemTries", mapPinTriesObj);

                }
                //put events
                {
                    JSONObject eventObject = new JSONObject();
                    JSONArray eventArray = new JSONArray();

                    // Schedule packets carry Udid but never a FacebookId, unlike the Likes and
                    // MapPinItemTries sections.
                    List<Long> eventIds = ScheduledEvent.getDirtyEvents(db);
                    for (Long eventId : eventIds) {
                        ScheduledEvent event = new ScheduledEvent(eventId);
                        events.add(event);
                        JSONObject eventItem = new JSONObject();
                        eventItem.put("EventId", event.getId());
                        eventItem.put("IsScheduled", (event.isScheduled()) ? 1 : 0);
                        eventItem.put("PhoneDateUnix", event.getScheduledTime());
                        eventArray.put(eventItem);
                    }

                    eventObject.put("SchedulePackets", eventArray);
                    eventObject.put("Udid", udid);

                    allPackets.put("Schedule", eventObject);
                }
                //put user info
                {
                    JSONObject userInfo = new JSONObject();

                    if(isFacebookUserLoggedIn) {
                        JSONObject facebook = new JSONObject();
                        facebook.put("UserId", facebookId);
                        // The token comes from the current Facebook AccessToken; this line runs
                        // only when preferences report a login.
                        facebook.put("Token", AccessToken.getCurrentAccessToken().getToken());
                        userInfo.put("Facebook", facebook);
                    }

                    String spotifyLogin = PreferencesFactory.getFestUserPreferences().getSpotifyId();
                    // The Spotify block is included only when a Spotify id is stored; ProductType
                    // comes from the same preferences.
                    if(spotifyLogin != null) {
                        JSONObject spotify = new JSONObject();
                        spotify.put("UserId", spotifyLogin);
                        spotify.put("ProductType", PreferencesFactory.getFestUserPreferences().getSpotifyProductType());
                        userInfo.put("Spotify", spotify);
                    }
                    
                    userInfo.put("Udid", udid);
                    
                    allPackets.put("UserInfo", userInfo);
                }
                //put user device info
                {
                    JSONObject userDeviceInfo = new JSONObject();

                    JSONObject pushPacket = new JSONObject();
                    // Push tags are the ones registered for the master app id, not for the active
                    // app id sent at the root.
                    JSONArray pushTagArray = PushTag.getAllRegisteredTagsAsJSONArray(PreferencesFactory.getGlobalPreferences().getMasterAppId());
                    Timber.tag(TAG).d("Push tag array size: " + pushTagArray.length());
                    if(registrationId.isEmpty()) {
                        registrationId = GCMUtils.getRegistrationId();
                    }
                    pushPacket.put("DeviceTypeId", PreferencesFactory.getGlobalPreferences().getAppDeviceType());
                    pushPacket.put("DeviceTokenId", registrationId);
                    pushPacket.put("tags", pushTagArray);
                    // Seconds since the epoch at build time; for example 5500 ms becomes 5.
                    pushPacket.put("PhoneDateUnix", (System.currentTimeMillis()/1000));

                    userDeviceInfo.put("PushPackets", pushPacket);
                    userDeviceInfo.put("Udid", udid);
                    userDeviceInfo.put("GoogAdId", adId);
                    userDeviceInfo.put("IDFA", "");
                    double latitude = PreferencesFactory.getGlobalPreferences().getLastKnownLatitude();
                    double longitude = PreferencesFactory.getGlobalPreferences().getLastKnownLongitude();
                    // Location is sent only when both values are non-zero: latitude 0.0 with
                    // longitude 10.5 omits both keys.
                    if (latitude != 0 && longitude != 0) {
                        userDeviceInfo.put("Latitude", latitude);
                        userDeviceInfo.put("Longitude", longitude);
                    }
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // false when the device has no Bluetooth adapter or the adapter is turned off.
                    userDeviceInfo.put("IsBluetooth", bluetoothAdapter != null && bluetoothAdapter.isEnabled());

                    allPackets.put("UserDeviceInfo", userDeviceInfo);
                }

                // The final body has AppId and AppDeviceTypeId at the root, and AllPackets holding
                // MapPinLikes, Likes, MapPinItemTries, Schedule, UserInfo and UserDeviceInfo.
                JSONObject root = new JSONObject();
                root.put("AppId", PreferencesFactory.getGlobalPreferences().getActiveAppId());
                root.put("AppDeviceTypeId", PreferencesFactory.getGlobalPreferences().getAppDeviceType());
                root.put("AllPackets", allPackets);
                json = root.toString();
                
                Timber.tag(TAG).d("Posting user data");
            } catch (JSONException e) {
                Timber.tag(TAG).e("JSON exception");
                isUploading = false;
                return null;
            }catch(Exception e) {
                Timber.tag(TAG).e(" outer generic exception");
                isUploading = false;
                return null;
            }

            Timber.tag(TAG).d("Size of event list: " + events.size());
            Timber.tag(TAG).d("Size of artist list: " + artists.size());

            // The registration id is stored before the post, so it is saved even if the request
            // then fails.
            PreferencesFactory.getGlobalPreferences().setGCMToken(registrationId);
            PreferencesFactory.getGCMPreferences().putGCMRegistrationId(registrationId);

            HttpClient httpClient = new DefaultHttpClient(Utils.getHttpConnectionParams());
            HttpPost httpPost = new HttpPost(uploadUrl);

            // The body is the JSON sent as plain text, encoded as UTF-8 by the StringEntity below.
            httpPost.addHeader("Content-Type", "text/plain");

            try {
                httpPost.setEntity(new StringEntity(json, "text/plain", "UTF-8"));
            }catch(UnsupportedEncodingException e) {
                Timber.tag(TAG).e("UnsupportedEncoding exception");
                isUploading = false;
                return null;
            }
            StatusLine status;
            
            try {
                HttpResponse response = httpClient.execute(httpPost);
                status = response.getStatusLine();
            }catch(IOException e) {
                Timber.tag(TAG).e("IOException");
                isUploading = false;
                return null;
            }catch(Exception e) {
                Timber.tag(TAG).e("Generic exception");
                isUploading = false;
                return null;
            } finally {
                // Closes the connection; the response body is not read.
                httpClient.getConnectionManager().shutdown();
            }
            
            // Any status other than 200, for example 201 or 500, keeps every dirty flag set, so
            // the same items are sent again next time.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                Timber.tag(TAG).d("Response not OK. Status: " + status.toString());
                isUploading = false;
                return null;
            }

            for (ScheduledEvent event : events) {
                event.clearDirty();
            }

            // Artists are cleared through a fresh ArtistLike rebuilt from the id, while events,
            // tries and POIs are cleared through the objects collected above.
            for (ArtistLike artist : artists) {
                ArtistLike artistFresh = new ArtistLike(artist.getId());
                artistFresh.clearDirty();
            }

            for (MapPinItemSaved mapPinItem : mapPinItems) {
                mapPinItem.clearDirty();
            }

            for (POI poi : pois) {
                poi.clearDirty();
            }

            Timber.tag(TAG).d("Finished user data POST");
            isUploading = false;
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }

        /**
         * Returns the current Facebook Profile id, or null when no profile is loaded.
         */
        public String returnFacebookId() {
            Profile profile = Profile.getCurrentProfile();
            if(profile != null) {
                return profile.getId();
            }
            else return null;
        }
    }

    /**
     * Re-downloads the active app's package on demand and, when JSON arrives, loads it into the
     * app database and refreshes event alerts; it neither falls back to the asset package nor
     * starts an upload.
     */
    public static class UpdatePackageTask extends AsyncTask<Object, Void, Void> {
        public Context mContext;

        public UpdatePackageTask(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            final int appId = PreferencesFactory.getGlobalPreferences().getActiveAppId();
            final ModelCore core = ModelCore.getCore();

            downloadPackage(mContext, appId, new PackageListener() {
                @Override
                public void onPackageDownloaded(String json) {
                    // The cache is purged on every callback, including a null or empty download
                    // where no new data is loaded.
                    ModelCore.purgeCache();
                    if (json != null && !json.isEmpty()) {
                        InputStream inputStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                        // Unlike StartupDataTask, the database comes from the app id captured
                        // before the download, not from the id re-read in the callback.
                        core.updateCoreData(inputStream, DatabaseFactory.getAppDatabase(appId), false);
                        // Event alerts are rebuilt only after new data was loaded.
                        Alert.updateEventAlerts();
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Receives the package JSON, or null when downloadPackage finds no network.
     */
    public interface PackageListener {
        void onPackageDownloaded(String packageJson);
    }

    /**
     * Refreshes each tab activity file named in global preferences for the active app, from the
     * tab_activities folder in the best-match language, and logs success or failure per file.
     */
    private static final class TabActivityFileTask extends AsyncTask {

        private TabActivityFileTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            List<String> tabActivityFileNameArray = PreferencesFactory.getGlobalPreferences().getTabActivityFileNameArray();
            int appId = PreferencesFactory.getActiveAppPreferences().getAppId();

            // A null name list means there is nothing to refresh; a false result for one file does
            // not stop the others.
            if(tabActivityFileNameArray != null) {
                for (String tabActivityFileName : tabActivityFileNameArray) {
                    AssetFile tabActivityFile = new AssetFile();
                    tabActivityFile.setAppId(appId);
                    tabActivityFile.setFileName(tabActivityFileName);
                    tabActivityFile.setS3FolderName("tab_activities");
                    tabActivityFile.setLanguageCode(LanguageUtils.getBestMatchLanguage());
                    boolean success = FileFetcher.refreshJsonFile(ContextHelper.getApplicationContext(), tabActivityFile);
                    if(success){
                        Timber.tag(TAG).d("Successfully updated " + tabActivityFileName + " for appId " + appId + "");
                    } else {
                        Timber.tag(TAG).d("Failed to update "+ tabActivityFileName + " for appId " + appId + "");
                    }
                }
            }
            return null;
        }
    }

    /**
     * Refreshes the live chat index.html for the active app from the livechat folder, but only
     * when a live chat URL is configured.
     */
    private static final class LiveChatFileTask extends AsyncTask {

        private LiveChatFileTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            int appId = PreferencesFactory.getActiveAppPreferences().getAppId();

            // The URL itself is not used here; it only decides whether the page is fetched.
            if(PreferencesFactory.getActiveAppPreferences().getLiveChatUrl() != null && !PreferencesFactory.getActiveAppPreferences().getLiveChatUrl().isEmpty()) {
                AssetFile liveChatFile = new AssetFile();
                liveChatFile.setAppId(appId);
                liveChatFile.setFileName("index.html");
                liveChatFile.setS3FolderName("livechat");
                liveChatFile.setLanguageCode(LanguageUtils.getBestMatchLanguage());
                boolean success = FileFetcher.refreshJsonFile(ContextHelper.getApplicationContext(), liveChatFile);
                if (success) {
                    Timber.tag(TAG).d("Successfully updated " + "index.html" + " for appId " + appId + "");
                } else {
                    Timber.tag(TAG).d("Failed to update " + "index.html" + " for appId " + appId + "");
                }
            }
            return null;
        }
    }
}
