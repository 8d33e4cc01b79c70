/*
 * Delivers the member's settlement methods as a list, or the base response with its error code and
 * messages when the request fails.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.BaseResonseModel;
import com.belrelia.sdk.core.models.flashseats.SettlementMethod;

import java.util.List;

public interface OnPaymentMethodsReceivedListener {

    void onPaymentMethodsReceivedSucess(List<SettlementMethod> settlementMethods);

    void onPaymentMethodsReceivedFailure(BaseResonseModel response);
}
