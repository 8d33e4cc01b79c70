package com.belrelia.sdk.ui.interfaces;

/** Told by the sign-in screen that the linked accounts have changed. */
public interface LinkedAccountHandler {
    /**
     * Called after a sign-in that was started from the settings flow.
     */
    void refreshListData();
}
