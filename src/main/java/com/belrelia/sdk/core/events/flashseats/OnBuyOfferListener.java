/*
 * Reports the outcome of buying an offer, with the base response either way.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.BaseResonseModel;

public interface OnBuyOfferListener {

    void onBuyOfferSuccess(BaseResonseModel response);

    void onBuyOfferFailed(BaseResonseModel response);
}
