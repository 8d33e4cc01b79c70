/*
 * Response model that adds no fields or methods to BaseResonseModel.
 */
package com.belrelia.sdk.core.models.flashseats;

public class TransferTicketResponse extends BaseResonseModel {
}
