/*
 * Signals a completed ticket transfer, or reports its failure as a NetworkException.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.exceptions.NetworkException;

public interface OnTicketTransferListener {

    void onTransferComplete();

    void onTransferFailed(NetworkException e);
}
