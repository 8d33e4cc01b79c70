/*
 * Holds the sign-out answer, which adds nothing to the base error fields.
 */
package com.belrelia.sdk.core.models.flashseats;

public class LogoutResponse extends BaseResonseModel {
}
