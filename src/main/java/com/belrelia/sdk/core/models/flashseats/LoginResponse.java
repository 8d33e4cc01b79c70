/*
 * Holds the sign-in answer, whose model is the signed-in User, next to the error fields.
 */
package com.belrelia.sdk.core.models.flashseats;

public class LoginResponse extends BaseResonseModel {

    private User model;

    public User getModel() {
        return model;
    }
}
