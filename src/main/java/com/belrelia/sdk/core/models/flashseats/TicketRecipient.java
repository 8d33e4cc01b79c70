/*
 * Immutable holder of the name, email and message for a transfer.
 */
package com.belrelia.sdk.core.models.flashseats;

/** The person tickets are sent to. */
public class TicketRecipient {

    private final String firstName;
    private final String lastName;
    private final String emailAddress;
    private final String message;

    /**
     * Stores the four values exactly as given, with no checks, so null or blank values pass
     * through unchanged.
     */
    public TicketRecipient(String firstName, String lastName, String emailAddress, String message) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.message = message;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getMessage() {
        return message;
    }
}
