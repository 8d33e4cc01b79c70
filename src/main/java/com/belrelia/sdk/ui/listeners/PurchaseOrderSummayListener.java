package com.belrelia.sdk.ui.listeners;

/** Told once the order summary has its total, or could not get it. */
public interface PurchaseOrderSummayListener {
    /**
     * True once the total is shown; false when the fees could not be fetched.
     */
    void onResult(boolean success);
}
