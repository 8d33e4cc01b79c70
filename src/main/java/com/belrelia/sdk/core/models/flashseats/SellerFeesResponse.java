/*
 * Response model with the seller fee and proceeds as public doubles.
 */
package com.belrelia.sdk.core.models.flashseats;

public class SellerFeesResponse extends BaseResonseModel {

    public double sellerFee;
    public double proceeds;
}
