/*
 * Sends JSON HTTP requests off the main thread and returns decoded results through a callback.
 * Every get, post, put and delete overload funnels into the private request that builds the URL on
 * the calling thread and starts a RequestAsyncTask with a TaskData. In the background the second
 * request opens an HttpURLConnection, sets headers, writes any body, requires status 200 and
 * parses the reply with the shared Gson into the given type. onPostExecute then calls onFailure or
 * onSuccess on the callback.
 */
package com.belrelia.sdk.core.http;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrelia.sdk.core.events.HttpClientCallback;
import com.belrelia.sdk.core.exceptions.NetworkException;
import com.belrelia.sdk.core.managers.ResourceManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only an immutable host and serializer, and each call gets its own task, so one instance
 * can start several requests at once.
 */
final class DefaultHttpClient implements HttpClient {

    // region Constants

    private static final String TAG = "HttpClient";
    private static final String USER_AGENT = "AXSMobile Android SDK";

    private static final String HTTP_GET = "GET";
    private static final String HTTP_POST = "POST";
    private static final String HTTP_PUT = "PUT";
    private static final String HTTP_DELETE = "DELETE";

    public static final String CONTENT_TYPE = "Content-Type";
    private static final String PARAM_LOCALE = "locale";
    private static final String HEADER_AXS_CLIENT_ID = "CLIENT-ID";

    // endregion

    // region Members

    private final String host;
    private final Gson serializer;

    // endregion

    // region Constructors

    public DefaultHttpClient(String host) {
        // A path without its own host is joined to this by plain string concatenation, so the host
        // must end where the path begins, including any slash.
        this.host = host;
        this.serializer = ResourceManager.getInstance().getGsonInstance();
    }

    // endregion

    // region Interface [HttpClient]

    @Override
    public final void get(String path, Map<String, Object> query, boolean secure, Type returnType,
                          HttpClientCallback callback) {

        get(path, query, null, secure, returnType, callback);
    }

    @Override
    public final void get(String path,
                          Map<String, Object> query,
                          Map<String, Object> headers,
                          boolean secure,
                          Type returnType,
                          HttpClientCallback callback) {

        // GET sends a null body, so no output stream is opened.
        request(path, query, headers, null, secure, returnType, HTTP_GET, callback);
    }

    @Override
    public final void post(String path, Map<String, Object> query, String jsonData, boolean secure, Type returnType,
                           HttpClientCallback callback) {

        // Overloads without headers forward null, so only the default Content-Type and
        // Accept-Charset are sent.
        post(path, query, null, jsonData, secure, returnType, callback);
    }

    @Override
    public final void post(String path,
                           Map<String, Object> query,
                           Map<String, Object> headers,
                           String jsonData,
                           boolean secure,
                           Type returnType,
                           HttpClientCallback callback) {

        request(path, query, headers, jsonData, secure, returnType, HTTP_POST, callback);
    }

    @Override
    public final void put(String path, Map<String, Object> query, String jsonData, boolean secure,
                          Type returnType, HttpClientCallback callback) {

        put(path, query, null, jsonData, secure, returnType, callback);
    }

    @Override
    public final void put(String path,
                          Map<String, Object> query,
                          Map<String, Object> headers,
                          String jsonData,
                          boolean secure,
                          Type returnType,
                          HttpClientCallback callback) {

        request(path, query, headers, jsonData, secure, returnType, HTTP_PUT, callback);
    }

    @Override
    public final void delete(String path, Map<String, Object> query, String jsonData, boolean secure,
                             Type returnType, HttpClientCallback callback) {

        delete(path, query, null, jsonData, secure, returnType, callback);
    }

    @Override
    public final void delete(String path,
                             Map<String, Object> query,
                             final Map<String, Object> headers,
                             String jsonData,
                             boolean secure,
                             Type returnType,
                             HttpClientCallback callback) {

        // DELETE may carry a JSON body like POST and PUT.
        request(path, query, headers, jsonData, secure, returnType, HTTP_DELETE, callback);
    }

    // endregion

    // region Helpers

    private void request(String path, Map<String, Object> query, Map<String, Object> headers, String jsonData,
                         boolean secure, Type returnType, final String method, HttpClientCallback callback) {

        URL url;
        try {
            // Built on the calling thread, so a MalformedURLException surfaces to the caller as an
            // unchecked exception, not through the callback.
            Uri uri = buildUri(path, query, secure);
            url = new URL(uri.toString());
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }


        final TaskData taskData = new TaskData(url, method, headers, jsonData, returnType);
        // Each request gets a fresh task; its outcome is delivered in onPostExecute.
        new RequestAsyncTask(callback).execute(taskData);
    }

    private <T> T request(
            URL url,
            final String method,
            Map<String, Object> headers,
            final String jsonData,
            Type returnType) throws Exception {

        // openConnection does not connect yet, so headers can still be set before the body is
        // written.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);

         // Set the caller-provided headers
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                // Values are sent via toString; a null value throws NullPointerException, which
                // doInBackground only prints.
                conn.setRequestProperty(entry.getKey(), entry.getValue().toString());
            }
        }

        // Default to JSON / UTF-8 when not set by the caller
        if (conn.getRequestProperty(CONTENT_TYPE) == null) {
            // A caller-supplied Content-Type is kept as is, for example plain application/json
            // without a charset.
            conn.setRequestProperty(CONTENT_TYPE, "application/json; charset=UTF-8");
        }

        if (conn.getRequestProperty("Accept-Charset") == null) {
            conn.setRequestProperty("Accept-Charset", "UTF-8");
        }

        if (jsonData != null) {
            // setDoOutput is needed before getOutputStream; headers must already be set because
            // opening the stream connects.
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(jsonData.getBytes());
            os.close();
        }

        // Reading the response code sends the request; any status other than 200, such as 201 or
        // 204, becomes a NetworkException carrying that code.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String error = "Unexpected HTTP response: " + conn.getResponseCode() + " " + conn.getResponseMessage();
            throw new NetworkException(error, conn.getResponseCode());
        }

        InputStream stream = conn.getInputStream();

        // Gson reads the body straight from the stream into returnType, decoding it as UTF-8.
        return serializer.fromJson(new InputStreamReader(stream, "UTF-8"), returnType);
    }

    private Uri buildUri(String path, Map<String, Object> query, boolean secure) {

        Uri uri = Uri.parse(path);
        // A path with its own host, such as a full URL, is used as is; otherwise it is appended to
        // this client's host.
        boolean containsHost = !TextUtils.isEmpty(uri.getHost());

        // If no host was provided, then use the one provided with this client.
        if (!containsHost){
            uri = Uri.parse(this.host + path);
        }
        Uri.Builder uriBuilder = uri.buildUpon();
        // The scheme is forced to https whatever the path or host gave.
        uriBuilder.scheme("https");

        if (query != null) {
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                // Entries with null values are skipped rather than sent as empty parameters.
                if (entry.getValue() != null) {
                    uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
                }
            }
        }

        // Append the device locale
        uriBuilder.appendQueryParameter(PARAM_LOCALE, getLocale());

        return uriBuilder.build();
    }

    private String getLocale()
    {
        // Locale.toString gives a form like en_US, sent as en-US; since it is appended after the
        // caller's parameters, a query key named locale is sent twice.
        return Locale.getDefault().toString().replace("_" ,"-");
    }

    // endregion

    // region Types

    public static class TaskData {
        /**
         * Carries the inputs to the background thread and brings back either result or exception.
         */
        public URL url;
        public String method;
        public Map<String, Object> headers;
        public Type type;
        public String jsonData;
        public Object result;
        public Exception exception;

        public TaskData(URL url, String method, Map<String, Object> headers, String jsonData, Type type)
        {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.jsonData = jsonData;
            this.type = type;
        }
    }

    /**
     * Inner, not static, so it can call the enclosing client's request method and its serializer.
     */
    public class RequestAsyncTask extends AsyncTask<TaskData, Object, TaskData>
    {
        private HttpClientCallback callback;

        public RequestAsyncTask(HttpClientCallback callback){
            this.callback = callback;
        }

        @Override
        protected TaskData doInBackground(TaskData... params)
        {
            // Only the first element is used; request passes exactly one TaskData.
            TaskData taskData = params[0];
            try {
                Object result = request(
                        taskData.url,
                        taskData.method,
                        taskData.headers,
                        taskData.jsonData,
                        taskData.type);

                taskData.result = result;
            }
            catch (NetworkException ex) {
                taskData.exception = ex;
            }
            catch (IOException ex) {
                // No answer came (no network, a timeout): a failure with status 0.
                taskData.exception = new NetworkException(ex.getMessage(), 0);
            }
            catch (Exception ex) {
                // Any other exception, such as a Gson parse error, is only printed and leaves
                // result and exception null, so the callback receives onSuccess(null).
                ex.printStackTrace();
            }

            return taskData;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(TaskData result)
        {
            super.onPostExecute(result);

            if (result.exception != null){
                // The cast holds because doInBackground stores only NetworkException instances in
                // exception.
                this.callback.onFailure((NetworkException)result.exception);
                return;
            }

            // Runs on the main thread; result may be null as described in doInBackground.
            this.callback.onSuccess(result.result);
        }
    }
    // endregion
}
