package com.belrelia.sdk.core.managers.flashseats;

import com.belrelia.sdk.core.models.flashseats.User;

/** Builds the mobile ID that the member's QR code carries. */
public class MobileIdManager {

    public String flashIdForMemberId() {
        User user = UserManager.getInstance().getUser();
        // Member "12" with mobile id "ab" yields "12:ab". Throws if there is no user.
        return user.getMemberId() + ":" + user.getMobileId();
    }
}
