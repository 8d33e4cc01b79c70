/*
 * Wraps a Retrofit service for the SDK backend. configure() stores identity values, builds a
 * shared OkHttp client that adds auth and platform headers to each request, and creates the
 * service with a Gson date parser. Each request method enqueues one asynchronous call and folds
 * Retrofit's two callbacks into a single ApiCallback.onResult. An HTTP reply of any status passes
 * the response, with successful taken from its status code. A transport failure passes false, the
 * throwable and a null response. Every request method uses the service field, so configure() must
 * run before any of them.
 */
package com.garmevel.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.garmevel.sdk.internal.api.GarmevelApiService;
import com.garmevel.sdk.internal.models.ApplicationResponse;
import com.garmevel.sdk.internal.models.ContentResponse;
import com.garmevel.sdk.internal.models.DevicesRequest;
import com.garmevel.sdk.internal.models.IntLogEvent;
import com.garmevel.sdk.internal.models.RulesResponse;
import com.garmevel.sdk.internal.models.SessionResponse;
import com.garmevel.sdk.internal.models.UserIdResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Created lazily by getInstance(); SdkController and SessionManager reach the client only
     * through it.
     */
    protected static ApiClient instance;
    /**
     * Used only when the SDK preference file holds no apiBaseUrl value; Retrofit requires a base
     * URL to end with a slash.
     */
    private String baseUrl = "https://api.tonesdk.example/api/v1/";
    /**
     * Applied only as the connect timeout; read and write timeouts keep OkHttp's defaults.
     */
    private final int timeoutSeconds = 6;
    private String sdkPlatform = "android";

    /**
     * Sent as the APIKEY Authorization value; SdkController.configure passes its app identifier
     * here.
     */
    private String apiKey;
    private String appIdentifier;
    private String sdkVersion;
    /**
     * Identifies the device record that registerUser updates.
     */
    private String installId;
    /**
     * SdkController fills this with a name-based UUID of the Android ID, or an empty string when
     * that lookup fails.
     */
    private String advertisingId;
    /**
     * Replaced by every registerUser call, including with null.
     */
    private String userId;
    /**
     * Null until configure() runs, and rebuilt on each configure() call.
     */
    private GarmevelApiService service;

    /**
     * Built on the first configure() and kept for the process, so later configure() calls reuse
     * its interceptors and timeout.
     */
    private OkHttpClient httpClient;

    public ApiClient() {}

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * The numeric tag is sent as its decimal string; for example, 1234 becomes "1234".
     */
    protected void fetchContent(final long audioTag, @NonNull final ApiCallback<ContentResponse> callback) {
        service.getContentsByAudioTag(String.valueOf(audioTag))
                .enqueue(new Callback<ContentResponse>() {
                    @Override
                    public void onResponse(Call<ContentResponse> call, Response<ContentResponse> response) {
                        callback.onResult(response.isSuccessful(), null, response);
                    }

                    @Override
                    public void onFailure(Call<ContentResponse> call, Throwable t) {
                        callback.onResult(false, t, null);
                    }
                });
    }

    protected void fetchApplication(@NonNull final ApiCallback<ApplicationResponse> callback) {
        service.getApplicationInfo()
                .enqueue(new Callback<ApplicationResponse>() {
                    @Override
                    public void onResponse(Call<ApplicationResponse> call, Response<ApplicationResponse> response) {
                        callback.onResult(response.isSuccessful(), null, response);
                    }

                    @Override
                    public void onFailure(Call<ApplicationResponse> call, Throwable t) {
                        callback.onResult(false, t, null);
                    }
                });
    }

    protected void fetchRootContent(@NotNull final ApiCallback<ContentResponse> callback) {
        service.getPreloadedContents().enqueue(new Callback<ContentResponse>() {
            @Override
            public void onResponse(Call<ContentResponse> call, Response<ContentResponse> response) {
                callback.onResult(response.isSuccessful(), null, response);
            }

            @Override
            public void onFailure(Call<ContentResponse> call, Throwable t) {
                callback.onResult(false, t, null);
            }
        });
    }

    protected void createSession(@NonNull final String uniqueIdentifier, @NonNull final ApiCallback<SessionResponse> callback) {
        // The request carries the current time converted to UTC and formatted by Joda's ISO 8601
        // toString.
        service.createSession(uniqueIdentifier, new DateTime().toDateTime(DateTimeZone.UTC).toString())
                .enqueue(new Callback<SessionResponse>() {
                    @Override
                    public void onResponse(Call<SessionResponse> call, Response<SessionResponse> response) {
                        callback.onResult(response.isSuccessful(), null, response);
                    }

                    @Override
                    public void onFailure(Call<SessionResponse> call, Throwable t) {
                        callback.onResult(false, t, null);
                    }
                });
    }

    public void configure(@NonNull String apiKey,
                          @NonNull String appIdentifier,
                          @NonNull String sdkVersion,
                          @NonNull String installId,
                          @Nullable String advertisingId,
                          @Nullable String userId) {
        // These fields live on the instance because the header interceptor reads them through
        // ApiClient.this at request time. Values from a later configure() therefore reach requests
        // even though the client is reused.
        this.apiKey = apiKey;
        this.appIdentifier = appIdentifier;
        this.sdkVersion = sdkVersion;
        this.installId = installId;
        this.advertisingId = advertisingId;
        this.userId = userId;

        HttpLoggingInterceptor httpLogging = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines. As an application interceptor it runs
        // before the network interceptor, so the logged requests lack the headers added below.
        httpLogging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws  IOException {
                Request originalRequest = chain.request();

                // Platform-Version takes the device's Android release string; installId,
                // advertisingId and userId are not sent as headers.
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "APIKEY " + ApiClient.this.apiKey)
                        .addHeader("App-Identifier", ApiClient.this.appIdentifier)
                        .addHeader("SDK-Version", ApiClient.this.sdkVersion)
                        .addHeader("SDK-Platform", ApiClient.this.sdkPlatform)
                        .addHeader("Platform-Version", Build.VERSION.RELEASE);

                Request newRequest = builder.build();

                return chain.proceed(newRequest);
            }
        };

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Date fields are parsed as ISO 8601. A string that fails to parse yields a null Date
        // instead of an exception, so the rest of the response still deserializes.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                Date result;
                try {
                    result = ISO8601Utils.parse(json.getAsString(), new ParsePosition(0));
                } catch (ParseException ignored) {
                    result = null;
                }
                return result;
            }
        });
        Gson gson = gsonBuilder.create();

        // the http client is created only once and reused
        if (httpClient == null) {
            // Added as a network interceptor, the headers go on each request that actually reaches
            // the network, including redirect follow-ups.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .addNetworkInterceptor(headerInterceptor)
                    .addInterceptor(httpLogging)
                    .build();
        }

        // The base URL can be pointed elsewhere with the SDK preference "apiBaseUrl".
        service = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(SdkController.getInstance().getApplication().getSharedPreferences(SdkController.sharedPreferencesName, Context.MODE_PRIVATE).getString("apiBaseUrl", baseUrl))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(GarmevelApiService.class);
    }

    protected void fetchRules(@NonNull final ApiCallback<RulesResponse> callback) {
        service.getRules()
                .enqueue(new Callback<RulesResponse>() {
                    @Override
                    public void onResponse(Call<RulesResponse> call, Response<RulesResponse> response) {
                        callback.onResult(response.isSuccessful(), null, response);
                    }

                    @Override
                    public void onFailure(Call<RulesResponse> call, Throwable t) {
                        callback.onResult(false, t, null);
                    }
                });
    }

    /**
     * Records userId as the current user. It then reports the device under the install id, with
     * the platform, the stored advertising id, the user id and whether RECORD_AUDIO is granted.
     */
    protected void registerUser(String userId, @NonNull final ApiCallback<UserIdResponse> callback) {
        this.userId = userId;

        DevicesRequest user = new DevicesRequest();
        user.type = ApiClient.this.sdkPlatform;
        user.advertisingId = this.advertisingId;
        user.userId = userId;

        // Permission is checked at call time, so the server sees the state as of each
        // registration.
        user.microphone_access = ContextCompat.checkSelfPermission(SdkController.getInstance().getApplication(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        service.updateDevice(this.installId, user)
                .enqueue(new Callback<UserIdResponse>() {
                    @Override
                    public void onResponse(Call<UserIdResponse> call, Response<UserIdResponse> response) {
                        callback.onResult(response.isSuccessful(), null, response);
                    }

                    @Override
                    public void onFailure(Call<UserIdResponse> call, Throwable t) {
                        callback.onResult(false, t, null);
                    }
                });
    }

    /**
     * With a Void body, success depends only on the HTTP status code.
     */
    protected void sendDetections(@NonNull List<IntLogEvent> events, @NonNull final ApiCallback<Void> callback){
        service.sendDetections(events)
                .enqueue(new Callback<Void>(){
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        callback.onResult(response.isSuccessful(), null, response);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) { callback.onResult(false, t, null); }
                });
    }

    /**
     * Posts broadcast events the same way sendDetections posts detection events.
     */
    protected void sendBroadcasts(@NonNull List<IntLogEvent> events, @NonNull final ApiCallback<Void> callback){
        service.sendBroadcasts(events)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        callback.onResult(response.isSuccessful(), null, response);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) { callback.onResult(false, t, null); }
                });
    }
}
