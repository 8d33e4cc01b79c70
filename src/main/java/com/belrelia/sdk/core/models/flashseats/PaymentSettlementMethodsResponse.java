/*
 * Response model that carries the member's settlement methods as a list. The list is created
 * empty, so reading it never yields null unless something replaces it.
 */
package com.belrelia.sdk.core.models.flashseats;

import java.util.ArrayList;
import java.util.List;

public class PaymentSettlementMethodsResponse extends BaseResonseModel {

    private List<SettlementMethod> settlementMethods = new ArrayList<>();

    public List<SettlementMethod> getSettlementMethods() {
        return settlementMethods;
    }
}
