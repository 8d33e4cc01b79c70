/*
 * Delivers an event map URL string, or signals a failure without details.
 */
package com.belrelia.sdk.core.events.flashseats;

public interface OnEventMapURLReceivedListener {

    void onEventMapURLReceived(String url);

    void onEventMapURLReceivedFailure();
}
