package com.belrelia.sdk.core.models;

import com.belrelia.sdk.core.Callback;

/** The web API's access token; nothing in the SDK obtains one yet, so it is never refreshed. */
public class AccessToken {

    private static final AccessToken current = new AccessToken();

    private String accessToken;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Always false, so callers never start a refresh.
     */
    public boolean shouldRefresh() {
        return false;
    }

    /**
     * Answers synchronously, on the caller's thread, with this same object, without contacting
     * anything.
     */
    public void refreshCurrentAccessToken(Callback callback) {
        callback.onSuccess(this);
    }
}
