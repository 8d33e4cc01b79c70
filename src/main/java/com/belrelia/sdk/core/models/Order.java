/*
 * Holds an order's id and its products; the products list starts empty until replaced.
 */
package com.belrelia.sdk.core.models;

import java.util.ArrayList;
import java.util.List;

public class Order {

    private long orderId;
    private List<Product> products = new ArrayList<>();

    public long getOrderId() {
        return orderId;
    }

    public List<Product> getProducts() {
        return products;
    }
}
