/*
 * Response model that carries a list of orders, which starts empty rather than null.
 */
package com.belrelia.sdk.core.models.flashseats;

import java.util.ArrayList;
import java.util.List;

public class OrderResponse extends BaseResonseModel {

    private List<Order> orders = new ArrayList<>();

    public List<Order> getOrders() {
        return orders;
    }
}
