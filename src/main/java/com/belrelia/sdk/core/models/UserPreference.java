/*
 * Keeps no state of its own: every getter reads UserManager's current user on each call, so the
 * values follow sign-in and sign-out.
 */
package com.belrelia.sdk.core.models;

import com.belrelia.sdk.core.managers.flashseats.UserManager;
import com.belrelia.sdk.core.models.flashseats.User;

/** The account that the SDK's screens and crash reports name: the member signed in to UserManager. */
public class UserPreference {

    private static final UserPreference instance = new UserPreference();

    public static UserPreference getInstance() {
        return instance;
    }

    public boolean isUserLoggedIn() {
        return UserManager.getInstance().isUserLoggedIn();
    }

    public String getUserId() {
        return user().getMemberId();
    }

    public String getFirstName() {
        return user().getFirstName();
    }

    public String getLastName() {
        return user().getLastName();
    }

    public String getEmail() {
        return user().getEmail();
    }

    /**
     * The getters dereference this result directly, so callers that cannot rule out a signed-out
     * state should check isUserLoggedIn first.
     */
    private User user() {
        return UserManager.getInstance().getUser();
    }
}
