/*
 * Reports confirming a listing, handing back the OfferListings answer on success or failure.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.OfferListings;

public interface OnConfirmListingListener {

    void onConfirmListingSuccess(OfferListings response);

    void onConfirmListingFailed(OfferListings response);
}
