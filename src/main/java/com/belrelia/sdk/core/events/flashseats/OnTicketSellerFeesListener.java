/*
 * Delivers the seller fee details response on success, and the same response type when the request
 * fails.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.SellerFeesResponse;

public interface OnTicketSellerFeesListener {

    void onTicketSellerFeesDetailsReceived(SellerFeesResponse response);

    void onTicketSellerFeesDetailsFailed(SellerFeesResponse response);
}
