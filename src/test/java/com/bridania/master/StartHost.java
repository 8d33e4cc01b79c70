package com.bridania.master;

import android.content.Context;

import com.bridania.master.preferences.AppPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.facebook.FacebookSdk;
import com.garmevel.sdk.internal.ToneHost;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.parse.ParseHost;

import java.net.MalformedURLException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of a start: it plays the device's advertising id (play-services' client needs
 * a Google-signed services package), starts the Facebook SDK where its init provider has not and
 * points the app's servers at the stand-in.
 * A test or the launcher that uses it names the shadow and instruments its package.
 */
public final class StartHost {

    public static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    private StartHost() {
    }

    public static void startFacebookSdk(Context context) {
        // Skipped when the SDK's init provider has already initialized it.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("100000000000001");
            FacebookSdk.sdkInitialize(context);
        }
    }

    /**
     * Points the festival server host, the tone SDK's API, the sharing backend and the Facebook
     * graph at the stand-in. MyApplication started Parse before the host could set its backend, so
     * the host hands the setting to the running Parse; the graph host graph.localhost is this
     * machine (src/test/resources/hosts).
     */
    public static void pointAtStandIn() throws MalformedURLException {
        PreferencesFactory.getGlobalPreferences().setServerHost(StandIn.http());
        // The tone SDK's API path is kept and only its host is replaced.
        ToneHost.setBaseUrl(StandIn.http() + ToneHost.API);
        AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
        prefs.setParseServerUrl(StandIn.http() + "/parse/");
        // Parse is already running, so changing the preference alone would not move it; the
        // running client is pointed at the new URL too.
        ParseHost.pointAt(prefs.getParseServerUrl());
        FacebookSdk.setFacebookDomain("localhost:" + StandIn.https().replaceAll(".*:", ""));
    }

    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {

        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // The fixed id is reported with ad tracking not limited.
            return new AdvertisingIdClient.Info(AD_ID, false);
        }
    }
}
