/*
 * Talks to the presence API over OkHttp. getProximity fetches the exposition's configuration,
 * conditioned on the stored ETag; postLogs sends a trigger record; LiveMsgRetrieverTask loads a
 * live reaction's text. The first two share call, which resolves the path against the presence
 * address and adds the active app's token header. It then runs the request on OkHttp's threads and
 * posts the result to the main looper. Success needs both a 2xx status and a body that parses as a
 * JSON object, where an empty body counts as {}. Only configuration responses store an ETag.
 */
package com.bridania.master.proximity.network;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.models.Group;
import com.bridania.master.proximity.models.ProximityBaseModel;
import com.bridania.master.proximity.models.Reaction;
import com.bridania.master.proximity.models.Rule;
import com.bridania.master.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The presence API: the exposition's rule configuration, live message texts and trigger logs.
 * Calls run off the main thread; their callbacks run on it.
 */
public class ProximityClient {

    private static final String TAG = "ProximityClient";
    /**
     * Content type of the log body that postLogs sends.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One lazily made client shared by every request, created under the class lock in client().
     */
    private static OkHttpClient client;

    public interface ProximityResponseCallback {
        void onSuccess(JSONObject response);

        void onFailure(int statusCode, String message, JSONObject errorResponse);
    }

    public interface ProximityPostResponseCallback extends ProximityResponseCallback {
    }

    private ProximityClient() {
    }

    /**
     * Fetches the configuration unless it is unchanged since the last fetch (a 304, which goes to
     * onFailure).
     */
    public static void getProximity(Context context, ProximityResponseCallback callback) {
        GlobalPreferences global = PreferencesFactory.getGlobalPreferences();
        Request.Builder request = request();
        String etag = PreferencesFactory.getActiveAppPreferences().getPresenceConfigurationEtag();
        // Stored rules stand for the ETag's configuration; once they were dropped it is fetched whole.
        if (!TextUtils.isEmpty(etag) && !Rule.retrieveAll().isEmpty()) {
            request.header("If-None-Match", etag);
        }
        // The coordinates are the last known ones from global preferences, put into the query in
        // their string form. keepEtag true makes call save the new ETag.
        call("/expositions/" + Utils.getPresenceExpoId() + "/configuration?lat=" + global.getLastKnownLatitude()
                + "&lon=" + global.getLastKnownLongitude(), request, true, callback);
    }

    /**
     * Sends one trigger record: the ids of the given rules, reactions and groups, the position
     * when given, and the send time in ms.
     */
    public static void postLogs(String ruleType, String ruleName, ArrayList<Rule> rules, ArrayList<Reaction> reactions,
                                ArrayList<Group> groups, Location location, ProximityPostResponseCallback callback) {
        JSONObject log = new JSONObject();
        try {
            log.put("rule_type", ruleType);
            log.put("rule_name", ruleName);
            log.put("rules", ids(rules));
            log.put("reactions", ids(reactions));
            log.put("groups", ids(groups));
            if (location != null) {
                log.put("latitude", location.getLatitude());
                log.put("longitude", location.getLongitude());
            }
            log.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            // put throws JSONException for a null name or a non-finite number; it is rethrown
            // unchecked, so callers need not catch it.
            throw new IllegalStateException(e);
        }
        call("/expositions/" + Utils.getPresenceExpoId() + "/logs",
                request().post(RequestBody.create(JSON, log.toString())), false, callback);
    }

    /**
     * Keeps the list's order; an empty list gives [].
     */
    private static JSONArray ids(List<? extends ProximityBaseModel> models) {
        JSONArray ids = new JSONArray();
        for (ProximityBaseModel model : models) {
            ids.put(model.id);
        }
        return ids;
    }

    /**
     * Synchronized so that threads calling at the same moment still share one client.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * The address of a presence API path, or null when the presence address is not set.
     */
    private static HttpUrl url(String path) {
        // HttpUrl.parse returns null for text that is not an http or https URL; call and the live
        // task report that as a failure.
        return HttpUrl.parse(Utils.getPresenceUrl() + path);
    }

    private static Request.Builder request() {
        return new Request.Builder().header("Authorization", PreferencesFactory.getActiveAppPreferences().getPresenceToken());
    }

    private static JSONObject json(String text) {
        try {
            // An empty body, as with a 304, becomes an empty object; text that is not a JSON
            // object gives null.
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void call(String path, Request.Builder request, final boolean keepEtag,
                             final ProximityResponseCallback callback) {
        // Every callback goes through this handler, so callers receive results on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        HttpUrl url = url(path);
        if (url == null) {
            // A missing address fails with status 0, still on the main thread and only after this
            // method has returned.
            main.post(() -> callback.onFailure(0, "No presence address", null));
            return;
        }
        client().newCall(request.url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors and cancellations also report status 0, with the exception's
                // message.
                main.post(() -> callback.onFailure(0, e.getMessage(), null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and closed on the OkHttp thread before anything is posted,
                // since a response body can be read only once.
                final JSONObject body = json(response.body().string());
                response.close();
                // A 304 for an unchanged configuration is not successful, so it reaches onFailure
                // with code 304 and an empty-object body.
                if (response.isSuccessful() && body != null) {
                    AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
                    // Only configuration fetches store the ETag, and only on success with that
                    // header, so a failed fetch keeps the old one.
                    if (keepEtag && response.header("ETag") != null) {
                        prefs.setPresenceConfigurationEtag(response.header("ETag"));
                    }
                    main.post(() -> callback.onSuccess(body));
                } else {
                    // The code and message are still read from the closed response; the body is
                    // null when the error text was not JSON.
                    main.post(() -> callback.onFailure(response.code(), response.message(), body));
                }
            }
        });
    }

    /**
     * Fetches a live message reaction's current text.
     */
    public static class LiveMsgRetrieverTask extends AsyncTask<Reaction, Void, Reaction> {

        public interface LiveMsgRetrieverCallback {
            void onSuccess(Reaction reaction);

            void onFailure();
        }

        private final LiveMsgRetrieverCallback callback;

        public LiveMsgRetrieverTask(LiveMsgRetrieverCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Reaction doInBackground(Reaction... reactions) {
            // Only the first reaction is used; an empty argument array throws.
            Reaction reaction = reactions[0];
            HttpUrl url = url("/reactions/" + reaction.id + "/message");
            if (url == null) {
                return null;
            }
            // Blocking execute runs on the task's worker thread; try-with-resources closes the
            // response.
            try (Response response = client().newCall(request().url(url).build()).execute()) {
                JSONObject message = json(response.body().string());
                if (!response.isSuccessful() || message == null) {
                    return null;
                }
                // A missing field becomes the text "null", the same form Reaction uses for an
                // absent message. The given reaction is changed in place and returned.
                reaction.plainMessage = message.optString("plain_message", "null");
                reaction.richMessage = message.optString("rich_message", "null");
                return reaction;
            } catch (IOException e) {
                Log.w(TAG, "Live message not fetched", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Reaction reaction) {
            // Runs on the main thread; a null from any failing step becomes onFailure, with no
            // detail.
            if (reaction != null) {
                callback.onSuccess(reaction);
            } else {
                callback.onFailure();
            }
        }
    }
}
