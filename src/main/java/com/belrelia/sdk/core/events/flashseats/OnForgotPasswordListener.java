/*
 * Reports a password-reset request: any response object on success, or a NetworkException on
 * failure.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.exceptions.NetworkException;

public interface OnForgotPasswordListener {

    void onForgotPasswordSuccess(Object response);

    void onForgotPasswordFailure(NetworkException e);
}
