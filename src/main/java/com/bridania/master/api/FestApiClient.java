/*
 * Lazily built singleton wrapping one shared Retrofit service over OkHttp with a 10 MB disk cache.
 * Item fetches run the request on a new thread, deliver on the main thread, and hand the raw
 * string to FetchItemConsumer for parsing and saving, and errors report null through
 * CompleteCallbackConsumer. Package downloads and form posts answer through plain callbacks, while
 * the Spotify token calls return the Single for the caller to schedule. createModelFromJson and
 * persistModel are the parse and save steps the item pipeline calls.
 */
package com.bridania.master.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.radio.spotify.model.RefreshResponse;
import com.bridania.master.radio.spotify.model.SwapResponse;
import com.bridania.master.util.ContextHelper;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

@SuppressLint("CheckResult")
public class FestApiClient {
	public static final String TAG = "FestApiClient";

	/**
	 * Created on the first getInstance call, while the Retrofit and service statics are built by
	 * the first constructor run only.
	 */
	private static FestApiClient instance;
	private static Retrofit retrofit;
	private static FestApiClientService service;
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes of response cache.
	 */
	private static final long CACHE_SIZE = 10 * 1024 * 1024;
	/**
	 * Set only by the constructor run that builds Retrofit; otherwise it stays null and clearCache
	 * does nothing.
	 */
	private Cache cache;

	private FestApiClient() {
		if (FestApiClient.retrofit == null) {
			File baseDir = new File(ContextHelper.getApplicationContext().getCacheDir(), "retrofit_cache");

			cache = new Cache(baseDir, CACHE_SIZE);
			HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
			// Level NONE means the interceptor logs nothing.
			httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

			OkHttpClient client = new OkHttpClient.Builder()
					.cache(cache)
					.addInterceptor(httpLoggingInterceptor)
					.build();

			// The server host is read once, so a host changed later takes effect only in a new
			// process; Scalars comes before Gson so String bodies are passed through raw instead
			// of parsed as JSON.
			FestApiClient.retrofit = new Retrofit.Builder()
					.baseUrl(PreferencesFactory.getGlobalPreferences().getServerHost() + "/api/")
					.client(client)
					.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
					.addConverterFactory(ScalarsConverterFactory.create())
					.addConverterFactory(GsonConverterFactory.create())
					.build();
			FestApiClient.service = retrofit.create(FestApiClientService.class);
		}
	}

	public static FestApiClient getInstance() {
		if (FestApiClient.instance == null) {
			FestApiClient.instance = new FestApiClient();
		}
		return FestApiClient.instance;
	}

	public void fetchAndSaveItem(final String modelName, long itemId, int festId, FestApiCallback callback) {
		// festId reaches FetchItemConsumer as the app database id used when saving, and any
		// request error reports null.
		FestApiClient.service.getFestItem("Fest.svc", modelName, itemId)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new FetchItemConsumer(this, callback, modelName, festId),
						new CompleteCallbackConsumer(callback));
	}

	public void clearCache() {
		try {
			if (cache != null) {
				cache.evictAll();
			}
		} catch (Exception e) {
		}
	}

	public void downloadPackage(int appId, String loc, final FestStringCallback callback) {
		requestPackage("packages", appId, null, loc, callback);
	}

	public void downloadV2Package(int appId, String version, String loc, final FestStringCallback callback) {
		requestPackage("packages-v2", appId, version, loc, callback);
	}

	/**
	 * Requests Fest.svc/{packages}/{appId} and leaves a null version or loc out of the query; with
	 * no subscribeOn, the call and the callback both run on the caller's thread.
	 */
	private static void requestPackage(String packages, int appId, String version, String loc, final FestStringCallback callback) {
		FestApiClient.service.downloadPackage("Fest.svc", packages, appId, version, loc)
				.subscribe(result -> {
					// Anything but a fresh 200 from the network reports null: a missing result, a
					// response served only from cache with no network response, or another code
					// such as 404.
					if (result == null || result.raw().networkResponse() == null || result.raw().networkResponse().code() != 200) {
						callback.onComplete(null);
					}
					else {
						callback.onComplete(result.body());
					}
				}, new StringCompleteConsumer(callback));
	}

	public FestApiClientService getService() {
		return service;
	}

	// Turns a JSON string into a FestModel
	public FestModel createModelFromJson(String modelName, String json) {
		// A null string, or a model name FestApiModel does not know, yields null instead of a
		// model.
		if (json != null) {
			FestApiModel festApiModel = FestApiModel.getModel(modelName);
			if (festApiModel != null) {
				return festApiModel.deserialize(json);
			}
		}
		return null;
	}

	public void persistModel(FestModel festModel, int festId) {
		if (festModel != null) {
			// The model fills the empty ContentValues and its name doubles as the table name; with
			// CONFLICT_IGNORE a row clashing with an existing key is skipped, keeping the stored
			// row.
			ContentValues contentValues = new ContentValues();
			DatabaseFactory.getAppDatabase(festId)
					.insertWithOnConflict(festModel.getModelName(), festModel.getContentValues(contentValues), SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	public void postForm(String url, String json, final OnFormSubmitListener listener) {
		Map<String, String> headers = new HashMap<>();
		// The form body goes out as plain text; success calls onFinished on the main thread, and
		// failure calls onError with the throwable's message.
		headers.put("Content-Type", "text/plain");

		FestApiClient.service.postForm(url, json, headers)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new FormFinishConsumer(listener),
						throwable -> listener.onError(throwable.getMessage()));
	}

	/**
	 * Returns the unsubscribed Single, so the caller picks the threads; the code travels as a form
	 * field.
	 */
	public Single<Response<SwapResponse>> swapSpotifyCode(String url, String code) {
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");

		return FestApiClient.service.swapSpotifyCode(url, code, headers);
	}

	public Single<Response<RefreshResponse>> getSpotifyRefreshToken(String url, String refreshToken) {
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");

		return FestApiClient.service.getSpotifyToken(url, refreshToken, headers);
	}

	public interface OnFormSubmitListener {
		void onFinished();

		void onError(String errorMessage);
	}

	/**
	 * Receives null when no model results or the request fails.
	 */
	public interface FestApiCallback {
		void onComplete(FestModel model);
	}

	public interface FestStringCallback {
		void onComplete(String json);
	}
}
