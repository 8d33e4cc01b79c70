/*
 * Delivers the OfferList of one listing's tickets, or the base response with its error code and
 * messages on failure.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.BaseResonseModel;
import com.belrelia.sdk.core.models.flashseats.OfferList;

public interface OnTicketsForListingListener {

    void onTicketsForListingReceived(OfferList offerList);

    void onTicketsForListingFailure(BaseResonseModel response);
}
