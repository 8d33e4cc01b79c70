/*
 * Signals a completed ticket recall, or reports its failure as a NetworkException.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.exceptions.NetworkException;

public interface OnRecallTicketListener {

    void onRecallComplete();

    void onRecallFailed(NetworkException e);
}
