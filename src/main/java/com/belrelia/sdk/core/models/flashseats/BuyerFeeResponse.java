/*
 * Holds a buyer fee answer with subtotal, fees and total as doubles, next to the base error
 * fields.
 */
package com.belrelia.sdk.core.models.flashseats;

public class BuyerFeeResponse extends BaseResonseModel {

    public double subtotal;
    public double fees;
    public double total;
}
