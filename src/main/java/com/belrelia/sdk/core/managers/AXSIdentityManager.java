package com.belrelia.sdk.core.managers;

import com.belrelia.sdk.core.models.Identity;

/** The app identity that crash reports name; nothing in the SDK creates one yet. */
public class AXSIdentityManager {

    private static final AXSIdentityManager instance = new AXSIdentityManager();

    public static AXSIdentityManager getInstance() {
        return instance;
    }

    /**
     * Always returns null, so every caller must handle a missing identity.
     */
    public Identity getIdentity() {
        return null;
    }
}
