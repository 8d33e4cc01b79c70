/*
 * Reports whether adding a credit card succeeded, passing the ticketing API's base response in
 * either case.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.BaseResonseModel;

public interface OnAddCrediCardListener {

    void onAddCrediCardSuccess(BaseResonseModel response);

    void onAddCrediCardFailed(BaseResonseModel response);
}
