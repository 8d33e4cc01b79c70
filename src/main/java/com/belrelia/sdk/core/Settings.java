package com.belrelia.sdk.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.belrelia.sdk.core.enums.ApiEnvironment;
import com.belrelia.sdk.core.events.ApplicationCallback;
import com.belrelia.sdk.core.exceptions.ErrorExceptionHandler;

import java.nio.charset.Charset;

/**
 * The SDK's configuration. The app sets the environment, the credentials, the client id and the
 * hosts (HttpUtils.setHost) first, and then calls setContext once, which installs the SDK.
 */
public class Settings {

    private static final String SHARED_PREFERENCES_KEY = "com.belrelia.sdk.core.shared_preferences";

    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static Settings instance;
    /**
     * Static and never reset, so it stays true after the first setContext call.
     */
    private static boolean sdkInstalled;

    private Context context;
    /**
     * Requests use PRODUCTION unless setApiEnvironment picks another environment.
     */
    private ApiEnvironment apiEnvironment = ApiEnvironment.PRODUCTION;
    /**
     * Empty until setFlashSeatsCredentials runs.
     */
    private String flashSeatsBasicAuth = "";
    private String shortClientId;

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public static boolean getSDKInstalledStatus() {
        return sdkInstalled;
    }

    /**
     * Keeps the application context, registers the lifecycle callbacks and sets the crash handler,
     * which posts the reports queued by the previous run.
     */
    public void setContext(Context context) {
        // Keeps the application context rather than the one passed in, so no Activity is held; the
        // cast below needs an Application.
        this.context = context.getApplicationContext();
        // Throws ClassCastException if the application context is not an Application.
        Application application = (Application) this.context;
        application.registerActivityLifecycleCallbacks(ApplicationCallback.getInstance());
        application.registerComponentCallbacks(ApplicationCallback.getInstance());
        sdkInstalled = true;
        // Replaces any handler already installed for the process.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorExceptionHandler());
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getSharedPreferences() {
        // Throws NullPointerException until setContext has run, because context is still null.
        return context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public ApiEnvironment getApiEnvironment() {
        return apiEnvironment;
    }

    public void setApiEnvironment(ApiEnvironment apiEnvironment) {
        this.apiEnvironment = apiEnvironment;
    }

    /** The Authorization header value of the ticketing API. */
    public String getFlashSeatsBasicAuth() {
        return flashSeatsBasicAuth;
    }

    public void setFlashSeatsCredentials(String user, String secret) {
        // For user "a" and secret "b" the bytes are "a:b", and the result is "Basic YTpi".
        byte[] credentials = (user + ":" + secret).getBytes(Charset.forName("UTF-8"));
        // NO_WRAP keeps the value on one line, since a header value cannot hold a line break.
        flashSeatsBasicAuth = "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }

    public String getShortClientId() {
        return shortClientId;
    }

    public void setShortClientId(String shortClientId) {
        this.shortClientId = shortClientId;
    }
}
