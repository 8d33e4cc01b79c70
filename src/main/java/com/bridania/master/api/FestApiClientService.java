/*
 * Retrofit interface for the HTTP calls: relative paths resolve against the base URL FestApiClient
 * sets, while @Url methods take a full address on each call. The RxJava2 call adapter supplies the
 * Single and Observable types, and Response wrappers expose status codes and headers alongside the
 * body.
 */
package com.bridania.master.api;

import com.bridania.master.livechat.model.LiveChatUrlResponse;
import com.bridania.master.radio.spotify.model.RefreshResponse;
import com.bridania.master.radio.spotify.model.SpotifyUser;
import com.bridania.master.radio.spotify.model.SwapResponse;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface FestApiClientService {

	/**
	 * e.g. service Fest.svc, model News and id 42 request Fest.svc/News/42 under the api base, and
	 * the body comes back as a raw String.
	 */
	@GET("{service}/{model}/{id}")
	Single<String> getFestItem(
			@Path("service") String service,
			@Path("model") String modelName,
			@Path("id") long itemId);

	/**
	 * The version is sent as the token query parameter and null parameters are dropped; e.g. appId
	 * 7 with only loc set to en requests Fest.svc/packages/7?loc=en.
	 */
	@GET("{service}/{packages}/{appId}")
	Single<Response<String>> downloadPackage(
			@Path("service") String service,
			@Path("packages") String packages,
			@Path("appId") int appId,
			@Query("token") String version,
			@Query("loc") String loc);

	/**
	 * Both headers are fixed, so the id list is sent and read as plain text.
	 */
	@Headers({"Accept: text/plain", "Content-Type: text/plain"})
	@POST("{service}")
	Observable<Response<String>> postEventSyncList(
			@Path("service") String service,
			@Body String eventIdList);

	@POST
	Single<Response<String>> postForm(
			@Url String url,
			@Body String json,
			@HeaderMap Map<String, String> headers);

	@Headers("Content-Type: application/octet-stream")
	@POST("GetDeviceArn")
	Single<Response<String>> getDeviceArn(@Body String body);

	@POST
	Single<Response<String>> postImageData(
			@Url String url,
			@Body String body,
			@HeaderMap Map<String, String> headers);

	@PUT
	Single<Response<String>> putImageData(
			@Url String url,
			@Body RequestBody requestBody,
			@HeaderMap Map<String, String> headers);

	@POST
	Single<Response<String>> shortenUrl(@Url String url);

	/**
	 * Form-encoded, so the code goes in the body as a code field.
	 */
	@FormUrlEncoded
	@POST
	Single<Response<SwapResponse>> swapSpotifyCode(@Url String url, @Field("code") String code, @HeaderMap Map<String, String> headers);

	@FormUrlEncoded
	@POST
	Single<Response<RefreshResponse>> getSpotifyToken(@Url String url, @Field("refresh_token") String refreshToken, @HeaderMap Map<String, String> headers);

	/**
	 * The token is sent as-is as the Authorization header, so the caller adds any scheme prefix.
	 */
	@GET
	Single<Response<SpotifyUser>> getSpotifyUser(@Url String url, @Header("Authorization") String token);

	@POST
	Single<Response<LiveChatUrlResponse>> postGetUrl(@Url String url, @Body String body, @HeaderMap Map<String, String> headers);

}
