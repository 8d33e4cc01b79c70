/*
 * Delivers an offer's open listings as OfferList entries, or the OfferListings answer whose error
 * fields describe a failure.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.OfferList;
import com.belrelia.sdk.core.models.flashseats.OfferListings;

import java.util.List;

public interface OnQuantityOfferListingsListener {

    void onQuantityOfferListingSuccess(List<OfferList> offerListings);

    void onQuantityOfferListingFailed(OfferListings response);
}
