/*
 * Response model that carries transferred orders in a list, which starts empty.
 */
package com.belrelia.sdk.core.models.flashseats;

import java.util.ArrayList;
import java.util.List;

public class TransfersResponse extends BaseResonseModel {

    private List<Order> orders = new ArrayList<>();

    public List<Order> getOrders() {
        return orders;
    }
}
