/*
 * Reports account creation: the created User on success, or the full LoginResponse with its error
 * details on failure.
 */
package com.belrelia.sdk.core.events.flashseats;

import com.belrelia.sdk.core.models.flashseats.LoginResponse;
import com.belrelia.sdk.core.models.flashseats.User;

public interface OnCreateAccountListener {

    void onAccountCreationSuccess(User user);

    void onAccountCreationFailure(LoginResponse response);
}
