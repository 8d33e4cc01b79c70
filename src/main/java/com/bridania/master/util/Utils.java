package com.bridania.master.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class Utils {

    private static final int HTTP_TIMEOUT_MS = 30000;

    private Utils() {
    }

    /**
     * Runs the task on the shared pool; a task the pool refuses is dropped.
     */
    public static void executeSafely(AsyncTask task) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    public static boolean hasNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static HttpParams getHttpConnectionParams() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT_MS);
        return params;
    }

    public static String listToCommaSeparatedString(List<String> list) {
        return TextUtils.join(",", list);
    }

    /**
     * The numbers of a comma-separated string; other entries are left out, and null gives none.
     */
    public static int[] convertStringToArraysofInts(String csv) {
        List<Integer> numbers = new ArrayList<>();
        if (csv != null) {
            for (String part : csv.split(",")) {
                try {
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
        return new SimpleDateFormat("h:mm a MMM dd", Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * The time left until a festival time, in unix seconds, as "h:mm:ss"; null once it has passed.
     */
    public static String getPreciseTimeUntil(long festivalTime) {
        long left = festivalTime - TimeUtils.getCurrentUserTimeAsFestivalTime();
        if (left < 0) {
            return null;
        }
        return String.format(Locale.US, "%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
    }
}
