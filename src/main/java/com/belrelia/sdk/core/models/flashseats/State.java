/*
 * Plain model of a named state, linked to its country by countryId.
 */
package com.belrelia.sdk.core.models.flashseats;

public class State {

    public long stateId;
    public long countryId;
    public String name;
}
