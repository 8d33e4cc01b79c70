/*
 * Coordinates the SDK's public actions. configure() sets up the install id, the API client, the
 * event logs and a backend session. Each listen or broadcast request is checked and then forwarded
 * to the audio task service as an Intent action. Status moves from UNCONFIGURED to INACTIVE on the
 * first setup and then follows the service's status broadcasts. A session request answered with
 * HTTP 403 calls deconfigure(), which resets the status to UNCONFIGURED and stops all audio. Every
 * status change is announced through LocalBroadcastManager.
 */
package com.garmevel.sdk.internal;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.garmevel.sdk.BuildConfig;
import com.garmevel.sdk.GarmevelDataTone;
import com.garmevel.sdk.GarmevelIDTone;
import com.garmevel.sdk.GarmevelManager;
import com.garmevel.sdk.GarmevelTextTone;
import com.garmevel.sdk.GarmevelTone;
import com.garmevel.sdk.exceptions.InvalidConfigurationException;
import com.garmevel.sdk.exceptions.InvalidIterationsException;
import com.garmevel.sdk.exceptions.InvalidToneException;
import com.garmevel.sdk.exceptions.RecordingPermissionMissingException;
import com.garmevel.sdk.exceptions.RecordingUnavailableException;
import com.garmevel.sdk.internal.models.SessionResponse;
import com.garmevel.sdk.internal.models.UserIdResponse;
import com.garmevel.sdk.service.GarmevelAudioTaskService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import retrofit2.Response;

/**
 * Process-wide controller that owns configuration state and forwards listen and broadcast commands
 * to GarmevelAudioTaskService. Most entry points need configure() to have run first, since they use
 * the stored Application.
 */
public class SdkController
{
	/**
	 * The local broadcasted action that is sent when an API key is used
	 * to configure the SDK that did not pass validation through the client SDK.
	 */
	protected static String actionApiKeyInvalid = "com.garmevel.sdk.ACTION_API_KEY_INVALID";

	/**
	 * The shared preference file name
	 */
	protected static String sharedPreferencesName = "com.garmevel.sdk.sharedPreferences";

	protected static SdkController instance;
	protected String installId;

	private String appIdentifier;
	private Application application;
	private GarmevelManager.GARMEVEL_STATUS status = GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED;
	private DetectionLogger detectionLogger;
	private BroadcastEventLog broadcastEventLog;
	private SessionInfo sessionStore;
	/**
	 * Only mirrored here; the service receives the value through setPersistentListening.
	 */
	private Boolean persistentListening = false;

	/**
	 * Key in the SDK preference file under which setUserId stores the analytics user id.
	 */
	private static String userAnalyticsKey = sharedPreferencesName + ".userAnalyticsIdentifier";

	public static SdkController getInstance()
	{
		if(instance == null){
			instance = new SdkController();
		}

		return instance;
	}

	/**
	 * Turns service status broadcasts into controller status, and listening wins when both flags
	 * are set. Updates are ignored while UNCONFIGURED, so the reports caused by deconfigure()'s
	 * stop requests do not bring the status back.
	 */
	BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean listening = intent.getBooleanExtra("EXTRA_SERVICE_STATUS_LISTENING", false);
			boolean broadcasting = intent.getBooleanExtra("EXTRA_SERVICE_STATUS_BROADCASTING", false);

			if (getStatus() == GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED) {
				return;
			} else if (listening) {
				setStatus(GarmevelManager.GARMEVEL_STATUS.LISTENING);
			} else if (broadcasting) {
				setStatus(GarmevelManager.GARMEVEL_STATUS.PLAYING);
			} else {
				setStatus(GarmevelManager.GARMEVEL_STATUS.INACTIVE);
			}
		}
	};

	public void broadcastTone(GarmevelTone tone, long iterations) throws InvalidConfigurationException, InvalidToneException, InvalidIterationsException
	{
		// A non-null appIdentifier means configure() ran its setup branch, which also created the
		// broadcastEventLog used below.
		if (getStatus() == GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED || appIdentifier == null) {
			throw new InvalidConfigurationException();
		} else if (GarmevelIDTone.class.isInstance(tone)) {
			throw new InvalidToneException();
		} else if (iterations < -1L || iterations == 0) {
			throw new InvalidIterationsException();
		}

		// Only text and data tones are logged, but a tone of another type still goes to the
		// service. The log receives the count cast to int, while the Intent carries the original
		// long.
		if (GarmevelTextTone.class.isInstance(tone)) {
			broadcastEventLog.addTextToneEvent((GarmevelTextTone)tone, (int)iterations, installId);
		} else if (GarmevelDataTone.class.isInstance(tone)) {
			broadcastEventLog.addDataToneEvent((GarmevelDataTone)tone, (int)iterations, installId);
		}

		// set up task service for broadcasting
		Intent intent = new Intent(application, GarmevelAudioTaskService.class);
		intent.setAction("garmevel_START_BROADCASTING");
		intent.putExtra("garmevel_BROADCASTED_TONE", tone);
		intent.putExtra("garmevel_BROADCASTED_TONE_ITER", iterations);
		intent.putExtra("EXTRA_SDK_SECRET_ID", 44100);
		// The service later reports its state, which reaches this controller through
		// statusReceiver.
		application.startService(intent);
	}

	public void setPersistentListening(Boolean persistentListening){
		this.persistentListening = persistentListening;

		// pass the persistent listening state to the task service
		Intent intent = new Intent(application, GarmevelAudioTaskService.class);
		intent.setAction("garmevel_SET_PERSISTENT_LISTENING_STATE");
		intent.putExtra("extra_PERSISTENT_LISTENING_STATE", this.persistentListening);
		intent.putExtra("EXTRA_SDK_SECRET_ID", 44100);
		application.startService(intent);
	}

	/**
	 * Always sends ACTION_GARMEVEL_STATUS_CHANGED with the new and previous status, even when they
	 * are equal.
	 */
	private void setStatus(GarmevelManager.GARMEVEL_STATUS status)
	{
		GarmevelManager.GARMEVEL_STATUS previousStatus = this.status;
		this.status = status;

		Intent intent = new Intent("ACTION_GARMEVEL_STATUS_CHANGED");
		intent.putExtra("EXTRA_GARMEVEL_STATUS", status);
		intent.putExtra("EXTRA_GARMEVEL_PREVIOUS_STATUS", previousStatus);
		LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
	}

	/**
	 * The stored application is replaced on every call, but the setup below runs only when
	 * appIdentifier is non-null and differs from the current one. For example, after
	 * deconfigure(), calling again with the same identifier skips that branch, so the status stays
	 * UNCONFIGURED.
	 */
	public void configure(String appIdentifier, Application application)
	{
		this.application = application;

		if (!NetworkUtils.isInitialized()) {
			NetworkUtils.initialize(application);
		}

		// Created once and reused across configure calls.
		if (sessionStore == null) {
			sessionStore = new SessionInfo(application);
			sessionStore.initialize();
		}

		if (appIdentifier != null && !appIdentifier.equals(this.appIdentifier)) {
			this.appIdentifier = appIdentifier;

			// Only the first setup moves the status out of UNCONFIGURED; a later change of
			// identifier keeps the current status.
			if (status == GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED){
				setStatus(GarmevelManager.GARMEVEL_STATUS.INACTIVE);
			}

			InstallIdProvider installIdProvider = InstallIdProvider.getInstance(application);
			installId = installIdProvider.getInstallId();

			String deviceId = "";
			try {
                // Builds a name-based UUID of ANDROID_ID. If the lookup returns null, getBytes
                // throws, the catch swallows it and deviceId stays an empty string.
                deviceId = UUID.nameUUIDFromBytes(android.provider.Settings.Secure.getString(application.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes()).toString();
            } catch (Exception e) {
				//Do nothing
            }

			// Status reports are subscribed to before any listen or broadcast request can be sent.
			LocalBroadcastManager.getInstance(application).registerReceiver(statusReceiver, new IntentFilter("ACTION_SERVICE_STATUS_CHANGED"));

			SharedPreferences sharedPrefs = application.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
			// The user id saved by setUserId, or an empty string if none was saved.
			String userId = sharedPrefs.getString(userAnalyticsKey, "");
			// The app identifier is passed as the API key, and the package name becomes the
			// App-Identifier header value.
			ApiClient.getInstance().configure(appIdentifier, application.getPackageName(), getSdkVersion(), installId, deviceId, userId);

			// Created once, with the first install id and session store.
			if (detectionLogger == null) {
				detectionLogger = new DetectionLogger(application, installId, sessionStore);
			}
			if (broadcastEventLog == null) {
				broadcastEventLog = new BroadcastEventLog(application, installId, sessionStore);
			}

			// A failed session is ignored unless the server replied 403 without an IOException.
			// Transport failures give a null response, which the null check covers.
			SessionManager.getInstance(application).createSession(new ApiCallback<SessionResponse>() {
				@Override
				public void onResult(boolean successful, @Nullable Throwable error, @NonNull Response<SessionResponse> response) {
					if (successful) {
						return;
					}
					if (!IOException.class.isInstance(error) && response != null && response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
						deconfigure("Tone SDK SDK initialization failed. " +
								"You may have tried to configure the Tone SDK with an invalid API Key, or your account trial " +
								"may have expired. The Tone SDK has been deconfigured and all listening and playback has been stopped.");
					}
				}
			});
		}
	}

	/**
	 * Null is stored as an empty string. The value is saved first so the next setup in configure()
	 * passes it to ApiClient, and registerUser sends it now with its result ignored.
	 */
	public void setUserId(String userId, Context context) {
		if (userId == null) {
			userId = "";
		}

		SharedPreferences sharedPrefs = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// configure() later reads this key as the user id.
		editor.putString(userAnalyticsKey, userId);
		editor.apply();

		ApiClient api = ApiClient.getInstance();
		api.registerUser(userId, new ApiCallback<UserIdResponse>() {
			@Override
			public void onResult(boolean successful, @Nullable Throwable error, @NonNull Response<UserIdResponse> response) {
			}
		});
	}

	protected Application getApplication(){
		return this.application;
	}

	/**
	 * Needs a configured SDK. It calls registerUser(null) before the microphone checks, so the
	 * device report goes out and ApiClient's user id becomes null even when this method throws.
	 */
	public void startListening() throws RecordingPermissionMissingException, InvalidConfigurationException, RecordingUnavailableException
	{
		if (getStatus() == GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED || appIdentifier == null) {
			throw new InvalidConfigurationException();
		}
		ApiClient api = ApiClient.getInstance();
		api.registerUser(null, new ApiCallback<UserIdResponse>() {
			@Override
			public void onResult(boolean successful, @Nullable Throwable error, @NonNull Response<UserIdResponse> response) {
			}
		});

		// make sure we have microphone permissions
		if (ContextCompat.checkSelfPermission(application, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
			throw new RecordingPermissionMissingException();
		}

		// A granted permission does not prove that recording works, so a short test read decides.
		if (!testMicrophone()) {
			throw new RecordingUnavailableException();
		}

		// set up task service for listening
		Intent intent = new Intent(application, GarmevelAudioTaskService.class);
		intent.setAction("garmevel_START_LISTENING");
		intent.putExtra("EXTRA_SDK_SECRET_ID", 44100);
		application.startService(intent);
	}

	/**
	 * Opens the microphone at 44100 Hz, mono, 16-bit PCM with the minimum buffer size, then reads
	 * one buffer. Any exception leaves the result false.
	 */
	private boolean testMicrophone() {
		AudioRecord testRecorder = null;
		boolean working = false;
		try {
			int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			testRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			testRecorder.startRecording();
			short[] audioData = new short[bufferSize];
			int bufferReadResult = testRecorder.read(audioData, 0, bufferSize);
			// A read that returns 0 samples or ERROR_INVALID_OPERATION counts as not working.
			working = (bufferReadResult != AudioRecord.ERROR_INVALID_OPERATION && bufferReadResult != 0);
		} catch (Exception ignored) {
		} finally {
			try {
				if (testRecorder != null) {
					// Releasing in finally frees the microphone whatever the outcome, and release
					// errors are swallowed so they cannot change the result.
					testRecorder.release();
				}
			} catch (Exception ignored) {
			}
		}

		return working;
	}

	public void stopListening()
	{
		// set up task service for stop listening
		Intent intent = new Intent(application, GarmevelAudioTaskService.class);
		intent.setAction("garmevel_STOP_LISTENING");
		intent.putExtra("EXTRA_SDK_SECRET_ID", 44100);
		application.startService(intent);
	}

	public void stopBroadcasting()
	{
		// set up task service for stop broadcasting
		Intent intent = new Intent(application, GarmevelAudioTaskService.class);
		intent.setAction("garmevel_STOP_BROADCASTING");
		intent.putExtra("EXTRA_SDK_SECRET_ID", 44100);
		application.startService(intent);
	}

	public GarmevelManager.GARMEVEL_STATUS getStatus()
	{
		return status;
	}

	public Boolean getPersistentListening(){
		return this.persistentListening;
	}

	public String getSdkVersion() { return BuildConfig.VERSION_NAME; }

	/**
	 * Leaves appIdentifier set, so only a configure() with a different identifier sets the SDK up
	 * again.
	 */
	private void deconfigure(String message)
	{
		new StringBuilder().append(message).append(" The Tone SDK has been deconfigured and all listening and playback has been stopped");

		// The status is set first so that statusReceiver ignores the service reports caused by the
		// two stop requests below.
		setStatus(GarmevelManager.GARMEVEL_STATUS.UNCONFIGURED);
		stopListening();
		stopBroadcasting();

		// broadcast invalidation to the client SDK
		Intent broadcastIntent = new Intent(actionApiKeyInvalid);
		LocalBroadcastManager.getInstance(application).sendBroadcast(broadcastIntent);
	}
}
