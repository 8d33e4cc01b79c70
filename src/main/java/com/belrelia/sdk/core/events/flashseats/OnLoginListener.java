/*
 * Reports sign-in: the User on success, or the LoginResponse carrying error codes and messages on
 * failure.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.LoginResponse;
import com.belrelia.sdk.core.models.flashseats.User;

public interface OnLoginListener {

    void onLoginSuccess(User user);

    void onLoginFailure(LoginResponse response);
}
