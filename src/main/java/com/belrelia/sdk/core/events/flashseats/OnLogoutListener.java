/*
 * Reports sign-out, handing the LogoutResponse with its base error fields to either outcome.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.LogoutResponse;

public interface OnLogoutListener {

    void onLogoutSuccess(LogoutResponse response);

    void onLogoutFailure(LogoutResponse response);
}
