package com.bridania.master.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bridania.master.preferences.PreferencesFactory;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * Static helpers; the class is never instantiated.
 */
public class Utils {

    /**
     * Used for both the connect and the read timeout of every request made here, so 30 seconds
     * each.
     */
    private static final int HTTP_TIMEOUT_MS = 30000;

    private Utils() {
    }

    /**
     * Runs the task on the shared pool; a task the pool refuses is dropped.
     */
    public static void executeSafely(AsyncTask task) {
        // THREAD_POOL_EXECUTOR runs tasks in parallel rather than one after another on the serial
        // default.
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            // A refused task never runs, so its onPostExecute never fires either.
            e.printStackTrace();
        }
    }

    /**
     * The same, handing the task its parameters.
     */
    @SafeVarargs
    public static <P> void executeSafely(AsyncTask<P, ?, ?> task, P... params) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * The active app's presence API address and exposition id.
     */
    public static String getPresenceUrl() {
        return PreferencesFactory.getActiveAppPreferences().getPresenceUrl();
    }

    public static long getPresenceExpoId() {
        return PreferencesFactory.getActiveAppPreferences().getPresenceExpositionId();
    }

    /**
     * Whether the id is the master app of a promoter app, which has no content of its own.
     */
    public static boolean isAppIdPromoterMaster(int appId) {
        return PreferencesFactory.getGlobalPreferences().isPromoterApp()
                && appId == PreferencesFactory.getGlobalPreferences().getMasterAppId();
    }

    /**
     * False when there is no connectivity service or no active network.
     */
    public static boolean hasNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the device has a Bluetooth adapter and it is on.
     */
    public static boolean hasBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static HttpParams getHttpConnectionParams() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT_MS);
        return params;
    }

    public static String listToCommaSeparatedString(List<String> list) {
        // An empty list gives an empty string; entries are not escaped, so one holding a comma
        // reads back as two.
        return TextUtils.join(",", list);
    }

    /**
     * The numbers of a comma-separated string; other entries are left out, and null gives none.
     */
    public static int[] convertStringToArraysofInts(String csv) {
        List<Integer> numbers = new ArrayList<>();
        if (csv != null) {
            // An empty string gives one empty part, which fails to parse, so the result is an
            // empty array; " 3, x,5" gives [3, 5].
            for (String part : csv.split(",")) {
                try {
                    // Numbers outside int range also throw NumberFormatException and are left out.
                    numbers.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = numbers.get(i);
        }
        return result;
    }

    /**
     * Unix seconds as, for example, "7:05 PM Jul 18".
     */
    public static String getHhMmXMMMdd(long seconds) {
        // A new SimpleDateFormat per call, since one instance is not thread-safe; Locale.US fixes
        // English names and AM/PM.
        return new SimpleDateFormat("h:mm a MMM dd", Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * Unix seconds as the day's name, for example "Thursday".
     */
    public static String getDayOfWeek(long seconds) {
        return format("EEEE", seconds);
    }

    /**
     * Unix seconds as, for example, "July 18".
     */
    public static String getMonthDay(long seconds) {
        return format("MMMM d", seconds);
    }

    /**
     * Text for a web view: each character outside ASCII becomes a numeric entity, so the page
     * shows it whatever encoding the view assumes. Null gives an empty page.
     */
    public static String escapeHtmlContent(String html) {
        if (html == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(html.length());
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            // For example "é" becomes "&#233;".
            if (c > 127) {
                out.append("&#").append((int) c).append(';');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Unix seconds as, for example, "Jul 18, 2024 7:05 PM".
     */
    public static String getNewsArticleDate(long seconds) {
        return format("MMM d, yyyy h:mm a", seconds);
    }

    /**
     * Unix seconds as, for example, "Thursday, July 18".
     */
    public static String getNewsDate(long seconds) {
        return format("EEEE, MMMM d", seconds);
    }

    public static String getYear(long seconds) {
        return format("yyyy", seconds);
    }

    /**
     * The plain text of an HTML string; null gives an empty text.
     */
    public static CharSequence stripHtml(String html) {
        // The trim drops the line breaks that block tags leave at the ends.
        return html == null ? "" : Html.fromHtml(html).toString().trim();
    }

    private static String format(String pattern, long seconds) {
        // Seconds times 1000 give the milliseconds Date wants, shown in the device's default time
        // zone.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * Downloads an image into a file of the given name in the cache folder and shows it in the
     * view; a failed download leaves the view as it was. Its parameter type is Object, the
     * array that executeSafely(AsyncTask) hands on.
     */
    public static class DownloadImageFromUrl extends AsyncTask<Object, Void, Bitmap> {
        private final String url;
        private final File file;
        /**
         * Weak, so a task outliving its screen does not keep the view alive.
         */
        private final WeakReference<ImageView> view;

        public DownloadImageFromUrl(String url, String fileName, ImageView view) {
            this.url = url;
            // The view must be non-null; its context supplies the cache folder.
            this.file = new File(view.getContext().getCacheDir(), fileName);
            this.view = new WeakReference<>(view);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(HTTP_TIMEOUT_MS);
                connection.setReadTimeout(HTTP_TIMEOUT_MS);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                // decodeFile gives null for a file that is not an image, and the view then stays
                // unchanged.
                return BitmapFactory.decodeFile(file.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The view may have been collected while the download ran.
            ImageView target = view.get();
            if (bitmap != null && target != null) {
                target.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The time left until a festival time, in unix seconds, as "h:mm:ss"; null once it has passed.
     */
    public static String getPreciseTimeUntil(long festivalTime) {
        long left = festivalTime - TimeUtils.getCurrentUserTimeAsFestivalTime();
        // Zero left still counts and gives "0:00:00".
        if (left < 0) {
            return null;
        }
        // For example 3725 seconds give "1:02:05"; hours are not capped, so 90000 give "25:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
    }
}
