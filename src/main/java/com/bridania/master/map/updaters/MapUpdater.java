package com.bridania.master.map.updaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.bridania.master.filefetcher.AssetFile;
import com.bridania.master.filefetcher.FileFetcher;
import com.bridania.master.map.MapConfiguration;
import com.bridania.master.modelcore.MapConfigurationDeserializer;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.ContextHelper;
import com.bridania.master.util.LanguageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads the map configurations, unzips their images into the cache, and checks and applies the
 * updates that the served mapupdate.json announces.
 */
public class MapUpdater {

    private MapUpdater() {
    }

    public static boolean isUsingNewMaps() {
        return PreferencesFactory.getGlobalPreferences().isUsingNewMaps();
    }

    /**
     * Stores each configuration of the JSON, replacing a stored one with the same app and id.
     */
    public static void deserializeMapConfig(String json) {
        // Parsing finishes before the first save, and each save replaces by app id and id.
        for (MapConfiguration config : new MapConfigurationDeserializer().parseMapConfigJson(json)) {
            MapConfiguration.LOADER.save(config);
        }
    }

    /**
     * Unzips each stored configuration's bundled maps/appId/updateKey/localKey/imageFolder.zip
     * into the same folder under the cache; configurations without one are skipped.
     */
    public static void unzipAllMapTiles(Context context) {
        // Covers every app in the list, not only the active one.
        for (int appId : PreferencesFactory.getGlobalPreferences().getAppIdList()) {
            for (MapConfiguration config : MapConfiguration.LOADER.loadAll(appId)) {
                // The zip's own entry names decide the file names under
                // cache/maps/appId/updateKey/localKey.
                try (InputStream in = context.getAssets().open(mapFolder(config) + File.separator
                        + config.getImageResourceFolder() + ".zip")) {
                    unzip(in, new File(context.getCacheDir(), mapFolder(config)));
                } catch (IOException e) {
                    // No bundled zip: the image is read from the assets as it is.
                }
            }
        }
        // Set even when no zip was found, because a missing zip is an expected case.
        PreferencesFactory.getGlobalPreferences().setUsingNewMaps(true);
    }

    /**
     * Tells on the main thread whether the served entry of this map has a higher MapVersionNumber
     * than the stored one.
     */
    public static void checkUpdate(final MapConfiguration config, final MapUpdateListener listener) {
        // The network and file work stay off the main thread; only the answer is posted back.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final JSONObject entry = fetchServedEntry(config);
            // No served entry or a failed fetch counts as no update. optInt gives 0 for a missing
            // version, which never exceeds a stored version of 0 or more.
            final boolean hasUpdate = entry != null && entry.optInt("MapVersionNumber") > config.getVersionNumber();
            // The listener always runs on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(hasUpdate));
        });
    }

    /**
     * Downloads the served image of the map, stores its version, name and image folder in the
     * configuration and the database, and hands the image sized to the display to the listener on
     * the UI thread, or null when the update failed.
     */
    public static void updateBasicMap(final Activity activity, final Display display, final MapConfiguration config,
                                      final SimpleMapUpdateListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Stays null unless every step succeeds and the image decodes.
            Bitmap bitmap = null;
            try {
                final JSONObject entry = fetchServedEntry(config);
                if (entry != null) {
                    final String assetUrl = entry.getString("asset_url");
                    final File folder = new File(activity.getCacheDir(), mapFolder(config));
                    final HttpURLConnection connection = (HttpURLConnection) new URL(assetUrl).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        // Unzips straight from the network stream into the map's cache folder;
                        // existing files with the same names are overwritten.
                        unzip(in, folder);
                    } finally {
                        // Runs after the stream closes, and also when unzipping fails.
                        connection.disconnect();
                    }
                    final String imageFolder = new MapConfigurationDeserializer().getSeededFileName(assetUrl);
                    bitmap = decodeForDisplay(new File(folder, imageFolder), display);
                    // The configuration and its row change only after the new image decodes. A
                    // failed download keeps the stored version, so checkUpdate still reports the
                    // update.
                    if (bitmap != null) {
                        config.setImageResourceFolder(imageFolder);
                        config.setDisplayName(entry.getString("display_name"));
                        config.setInitialVersionNumber(entry.getInt("MapVersionNumber"));
                        MapConfiguration.LOADER.save(config);
                    }
                }
            } catch (Exception e) {
                // Any failure, missing JSON keys included, leaves the image null.
                e.printStackTrace();
            }
            final Bitmap mapBitmap = bitmap;
            // Called on the UI thread in every case, with null on failure.
            activity.runOnUiThread(() -> listener.onBasicComplete(mapBitmap));
        });
    }

    /**
     * Fetches the app's mapupdate.json and returns the entry whose identifier is the map's local
     * key, or null.
     */
    private static JSONObject fetchServedEntry(MapConfiguration config) {
        final Context context = ContextHelper.getApplicationContext();
        final AssetFile file = new AssetFile();
        file.setAppId(config.getAppId());
        file.setS3FolderName("map_configurations");
        file.setFileName("mapupdate.json");
        file.setLanguageCode(LanguageUtils.getBestMatchLanguage());
        // A failed refresh means no entry, even when an older copy is kept.
        if (!FileFetcher.refreshJsonFile(context, file)) {
            return null;
        }
        try {
            final JSONArray maps = new JSONObject(FileFetcher.getRefreshedJsonFile(context, file))
                    .getJSONObject("iOS").getJSONArray("maps");
            for (int i = 0; i < maps.length(); i++) {
                final JSONObject map = maps.getJSONObject(i);
                // Served identifiers use hyphens where local keys use underscores, so "main-stage"
                // matches "main_stage". The first match wins.
                if (map.getString("identifier").replace("-", "_").equals(config.getLocalKey())) {
                    return map;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when nothing matches and on any parse failure.
        return null;
    }

    private static String mapFolder(MapConfiguration config) {
        return "maps" + File.separator + config.getAppId() + File.separator + config.getUpdateKey()
                + File.separator + config.getLocalKey();
    }

    private static void unzip(InputStream zip, File folder) throws IOException {
        final ZipInputStream in = new ZipInputStream(zip);
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            // Folder entries are skipped; each file's parent folders are made from its path.
            if (entry.isDirectory()) {
                continue;
            }
            final File file = new File(folder, entry.getName());
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // Until the next getNextEntry, in yields only the bytes of the current entry.
                FileFetcher.copy(in, out);
            }
        }
    }

    /**
     * Decodes the image at the largest power-of-two reduction that still covers the display.
     */
    private static Bitmap decodeForDisplay(File file, Display display) {
        final Point size = new Point();
        display.getSize(size);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        // For a missing or undecodable file, outWidth and outHeight are -1. The loop then does not
        // run, and the second decode returns null.
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Doubles while half the current sample still covers the display on both axes. For
        // example, a 4000×6000 image on a 1080×1920 display gives 2000×3000, which covers it, so
        // the sample becomes 2; 1000×1500 does not cover it, so the sample stays 2.
        while (options.outWidth / (options.inSampleSize * 2) >= size.x
                && options.outHeight / (options.inSampleSize * 2) >= size.y) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public interface MapUpdateListener {
        void onCompleted(boolean hasUpdate);
    }

    public interface SimpleMapUpdateListener {
        void onBasicComplete(Bitmap mapBitmap);
    }
}
