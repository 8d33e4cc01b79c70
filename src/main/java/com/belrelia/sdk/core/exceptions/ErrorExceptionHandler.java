/*
 * Keeps a queue of crash reports on disk and sends it when the next handler is created. On an
 * uncaught exception, uncaughtException builds a report map, appends it to the JSON queue stored
 * in SharedPreferences, then hands the throwable to whatever default handler existed when this
 * object was built. The constructor reads that queue, posts each report to the reporting API's
 * report/bug path, and clears it. getErrorQueue and saveErrorQueue both open the same preferences
 * file and hold the queue under one key.
 */
package com.belrelia.sdk.core.exceptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.belrelia.sdk.core.Settings;
import com.belrelia.sdk.core.enums.TargetAPIType;
import com.belrelia.sdk.core.events.HttpClientCallback;
import com.belrelia.sdk.core.http.HttpClient;
import com.belrelia.sdk.core.http.HttpClientFactory;
import com.belrelia.sdk.core.http.HttpUtils;
import com.belrelia.sdk.core.managers.AXSIdentityManager;
import com.belrelia.sdk.core.managers.ResourceManager;
import com.belrelia.sdk.core.models.Identity;
import com.belrelia.sdk.core.models.UserPreference;
import com.belrelia.sdk.core.utils.DeviceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles uncaught exceptions.
 */
public class ErrorExceptionHandler implements Thread.UncaughtExceptionHandler
{

    // region Constants

    private static final String SHARED_PREFERENCES_KEY          = "com.belrelia.sdk.core.shared_preferences";
    /**
     * The whole queue lives under this single key as one JSON array string; a missing key reads as
     * an empty queue.
     */
    private static final String ERROR_QUEUE_PREFERENCES_KEY     = "error_queue_preferences";

    private static final String TAG            = "ErrorExceptionHandler";
    private static final String APP_NAME       = "AXS SDK Mobile Android";
    private static final String LOG_TYPE       = "error";
    /**
     * getAccessToken picks between these two by API environment.
     */
    private static final String ACCESS_TOKEN_PRODUCTION = "YOUR_PRODUCTION_ACCESS_TOKEN";
    private static final String ACCESS_TOKEN_QA = "YOUR_QA_ACCESS_TOKEN";

    // endregion

    // region Members

    private HttpClient                      httpClient;
    /**
     * Captured at construction, so it is whatever the default handler was at that time; null means
     * there was none.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private final Gson serializer;

    // endregion

    // region Constructors

    public ErrorExceptionHandler()
    {
        this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.serializer = ResourceManager.getInstance().getGsonInstance();
        this.httpClient = HttpClientFactory.create(HttpUtils.getHost(Settings.getInstance().getApiEnvironment(), TargetAPIType.TargetAPITypeReporting));
        // Runs in the constructor, so reports queued by an earlier crash are sent as soon as a
        // handler is created.
        postExceptionData();
    }

    // endregion

    // region Interface [Thread.UncaughtExceptionHandler]

    @Override
    public void uncaughtException(Thread thread, final Throwable throwable)
    {
        // The report is written to disk before delegating, because the next handler may end the
        // process.
        addToErrorQueue(throwable);

        if (this.defaultExceptionHandler != null)
        {
            this.defaultExceptionHandler.uncaughtException(thread, throwable);
        }
        else
        {
            // With no previous handler, the process is ended here with status -1.
            System.exit(-1);
        }
    }

    // endregion

    // region API

    private void postExceptionData()
    {
        final HashMap<String, Object> params = new HashMap<>();
        // The token travels as a query parameter; the same params and header maps are shared by
        // every report post.
        params.put("access_token", getAccessToken());
        Map<String, Object> header = new HashMap<String, Object>() {
            {
                put("Content-Type", "application/json");
            }
        };
        List<Map<String, Object>> data = getErrorQueue();
        // getErrorQueue returns an empty list when nothing is stored; the null check covers Gson
        // returning null.
        if(data != null)
        {
            for (Map<String, Object> report : data) {
                // Each report is its own asynchronous POST; a failure only prints its stack trace.
                this.httpClient.post("report/bug", params, header, serializer.toJson(report), false, JsonObject.class, new HttpClientCallback() {
                    @Override
                    public void onFailure(NetworkException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onSuccess(Object result) {
                    }
                });
            }
        }
        // The queue is cleared as soon as the posts are started, not when they finish, so a report
        // whose post fails is not sent again.
        saveErrorQueue(null);
    }

    private void addToErrorQueue(Throwable throwable) {

      // Loaded first so the new report is appended to any unsent ones instead of replacing them.
      List<Map<String, Object>> data = getErrorQueue();
        HashMap<String, Object> dataDic = new HashMap<String, Object>();
        dataDic.put("application", APP_NAME);
        dataDic.put("log_type", LOG_TYPE);

        Identity identity = AXSIdentityManager.getInstance().getIdentity();
        // Identity fields are added only when an identity exists; otherwise the report omits those
        // keys.
        if (identity != null)
        {
            dataDic.put("axsAppId", identity.getAxsAppId());
            dataDic.put("deviceName", identity.getDeviceName());
            dataDic.put("deviceOS", identity.getOperatingSystem());
            dataDic.put("deviceType", identity.getType());
        }

        dataDic.put("clientId", Settings.getInstance().getShortClientId());

        PackageInfo packageInfo = DeviceUtils.getPackageInfo();
        if (packageInfo != null)
        {
            dataDic.put("appBundleId", packageInfo.packageName);
            dataDic.put("appBuildNumber", Integer.toString(packageInfo.versionCode));
            dataDic.put("appVersion", packageInfo.versionName);
        }

        UserPreference userPreference = UserPreference.getInstance();
        // User fields are added only for a logged-in user with a non-null id; the email goes in
        // under two keys.
        if (userPreference != null && userPreference.isUserLoggedIn() && userPreference.getUserId() != null) {
            dataDic.put("userId", userPreference.getUserId());
            dataDic.put("userName", String.format("%s %s", userPreference.getFirstName(), userPreference.getLastName()));
            dataDic.put("userEmail", userPreference.getEmail());
            dataDic.put("email", userPreference.getEmail());
        }

        dataDic.put("exceptionReason", throwable.getMessage());
        // Gson serializes the StackTraceElement array into a JSON array of objects when the queue
        // is saved.
        dataDic.put("exceptionStack", throwable.getStackTrace());

        data.add(dataDic);
        saveErrorQueue(data);
    }

    private void saveErrorQueue(List<Map<String, Object>> data) {

        Gson gson = new Gson();
        SharedPreferences preferences = Settings.getInstance().getContext().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        String jsonData = null;
        if (data != null) {
            // A null list leaves jsonData null, and putString with null removes the key, so the
            // next read sees an empty queue.
            jsonData = gson.toJson(data);
        }

        // commit() writes before returning, so the queue is on disk when the process is killed
        // right after a crash.
        preferences.edit()
                .putString(ERROR_QUEUE_PREFERENCES_KEY, jsonData)
                .commit();
    }

    private List<Map<String, Object>> getErrorQueue() {
        Gson gson = new Gson();
        SharedPreferences preferences = Settings.getInstance().getContext().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        String queueStr = preferences.getString(ERROR_QUEUE_PREFERENCES_KEY, "");
        List<Map<String, Object>> queue = new ArrayList<>();
        if (!queueStr.isEmpty()) {
            // The raw Map type lets Gson fill each report with its default types, so numbers come
            // back as Double.
            queue = gson.fromJson(queueStr, new TypeToken<List<Map>>(){}.getType());
        }
        return queue;
    }

    private String getAccessToken()
    {
        String accessToken = "";
        // STAGING, DEVELOPMENT and QA share one token; an environment not listed here leaves the
        // empty string.
        switch (Settings.getInstance().getApiEnvironment())
        {
            case STAGING:
            case DEVELOPMENT:
            case QA:
                accessToken = ACCESS_TOKEN_QA;
                break;
            case PRODUCTION:
                accessToken = ACCESS_TOKEN_PRODUCTION;
                break;
        }

        return accessToken;
    }

    // endregion
}
