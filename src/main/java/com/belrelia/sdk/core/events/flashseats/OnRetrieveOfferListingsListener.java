/*
 * Delivers the marketplace offers as a list, or on failure the EventConfigs answer, which carries
 * the error fields and its own offers list.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.EventConfigs;
import com.belrelia.sdk.core.models.flashseats.Offer;

import java.util.List;

public interface OnRetrieveOfferListingsListener {

    void onRetrieveOfferListingSuccess(List<Offer> offers);

    void onRetrieveOfferListingFailed(EventConfigs response);
}
