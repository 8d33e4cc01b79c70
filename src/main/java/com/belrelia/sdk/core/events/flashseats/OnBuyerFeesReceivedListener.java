/*
 * Delivers the buyer fee breakdown of subtotal, fees and total, or the same response type on
 * failure.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.BuyerFeeResponse;

public interface OnBuyerFeesReceivedListener {

    void onBuyerFeesReceivedSuccess(BuyerFeeResponse response);

    void onBuyerFeesReceivedFailed(BuyerFeeResponse response);
}
