/*
 * Declares the remote service's HTTP endpoints as a Retrofit interface, so each method only builds
 * a Call; the caller must execute or enqueue it before any request is sent. Sessions are created
 * from form fields, and the device record is updated with a request body keyed by install id.
 * Contents and rules are read with GET. Logged broadcast and detection events are uploaded as
 * lists, and neither upload expects a response body.
 */
package com.garmevel.sdk.internal.api;

import com.garmevel.sdk.internal.models.ApplicationResponse;
import com.garmevel.sdk.internal.models.ContentResponse;
import com.garmevel.sdk.internal.models.DevicesRequest;
import com.garmevel.sdk.internal.models.IntLogEvent;
import com.garmevel.sdk.internal.models.RulesResponse;
import com.garmevel.sdk.internal.models.SessionResponse;
import com.garmevel.sdk.internal.models.UserIdResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GarmevelApiService {
    @FormUrlEncoded
    @POST("sessions/")
    Call<SessionResponse> createSession(@Field("installId") String installId, @Field("startDate") String startDate);

    @GET("apps/me")
    Call<ApplicationResponse> getApplicationInfo();

    @PUT("devices/{installId}")
    Call<UserIdResponse> updateDevice(@Path("installId") String installId, @Body DevicesRequest body);

    /**
     * Retrofit keeps the fixed status filter written in the path and appends the audioTag value as
     * a further query parameter.
     */
    @GET("contents/?status=completed")
    Call<ContentResponse> getContentsByAudioTag(@Query("audioTag") String audioTag);

    @GET("contents/?preload=true&status=completed")
    Call<ContentResponse> getPreloadedContents();

    @GET("smart-listens/")
    Call<RulesResponse> getRules();

    @PUT("broadcasts/")
    Call<Void> sendBroadcasts(@Body List<IntLogEvent> events);

    @PUT("detections/")
    Call<Void> sendDetections(@Body List<IntLogEvent> events);
}
