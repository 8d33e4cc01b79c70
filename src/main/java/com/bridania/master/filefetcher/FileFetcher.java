package com.bridania.master.filefetcher;

import android.content.Context;

import com.bridania.master.preferences.PreferencesFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Per-app files kept as {@code <folder>/<appId>/<languageCode>/<fileName>}: bundled under the
 * assets, served under the server host, and the fetched copy under the app's files directory.
 */
public class FileFetcher {

    private FileFetcher() {
    }

    /**
     * The text of the bundled asset, or null when there is none.
     */
    public static String getJsonFileFromAssets(Context context, AssetFile assetFile) {
        // A missing asset throws here, and that gives null too.
        try (InputStream in = context.getAssets().open(path(assetFile.getAssetsFolder(), assetFile))) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fetches the file from the server host and keeps it; blocks, so it runs off the main thread.
     *
     * @return true when the host answered 200 and the file was kept
     */
    public static boolean refreshJsonFile(Context context, AssetFile assetFile) {
        final String path = path(assetFile.getS3FolderName(), assetFile);
        HttpURLConnection connection = null;
        try {
            // The path goes into the URL without escaping.
            connection = (HttpURLConnection) new URL(PreferencesFactory.getGlobalPreferences().getServerHost()
                    + "/" + path).openConnection();
            // Any other status returns before the file is opened, so the kept copy stays as it
            // was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Same relative path as on the host, which is where getRefreshedJsonFile looks.
            final File file = new File(context.getFilesDir(), path);
            // If the folders can't be made, the FileOutputStream throws and the method returns
            // false.
            file.getParentFile().mkdirs();
            // The copy is written in place: an IOException mid-stream returns false with the file
            // partly written.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Also runs after the early return on a non-200 answer.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The text of the copy that refreshJsonFile kept, or null when there is none.
     */
    public static String getRefreshedJsonFile(Context context, AssetFile assetFile) {
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), path(assetFile.getS3FolderName(), assetFile)))) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // Decoded as UTF-8 whatever the bytes are.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Folder "json", app 12, language "eng" and file "lineup.json" give "json/12/eng/lineup.json".
     */
    private static String path(String folder, AssetFile assetFile) {
        return folder + "/" + assetFile.getAppId() + "/" + assetFile.getLanguageCode() + "/" + assetFile.getFileName();
    }
}
