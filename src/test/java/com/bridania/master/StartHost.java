package com.bridania.master;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of a start: it plays the device's advertising id (play-services' client needs
 * a Google-signed services package) and starts the Facebook SDK where its init provider has not.
 * A test or the launcher that uses it names the shadow and instruments its package.
 */
public final class StartHost {

    public static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    private StartHost() {
    }

    public static void startFacebookSdk(Context context) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("100000000000001");
            FacebookSdk.sdkInitialize(context);
        }
    }

    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {

        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info(AD_ID, false);
        }
    }
}
