/*
 * Reports retracting a listing, passing the OfferListings answer for either outcome.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.OfferListings;

public interface OnListingRetractListener {

    void onListingRetractSuccess(OfferListings response);

    void onListingRetractFailed(OfferListings response);
}
