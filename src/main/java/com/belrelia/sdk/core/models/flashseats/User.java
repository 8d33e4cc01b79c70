/*
 * Model of the signed-in member and this device's login.
 */
package com.belrelia.sdk.core.models.flashseats;

/** The signed-in member and the mobile ID and token of this device's login. */
public class User {

    /**
     * Memberid, mobileId, token and the names have getters only, so through this class they keep
     * whatever value they were given.
     */
    private String memberId;
    private String mobileId;
    private String token;
    private String firstName;
    private String lastName;
    private String email;
    private boolean phoneVerified;

    public String getMemberId() {
        return memberId;
    }

    public String getMobileId() {
        return mobileId;
    }

    public String getToken() {
        return token;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The verified flag has a setter but no getter in this class.
     */
    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }
}
