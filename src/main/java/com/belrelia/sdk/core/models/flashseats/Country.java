/*
 * Holds one country as a numeric id and a display name.
 */
package com.belrelia.sdk.core.models.flashseats;

public class Country {

    public long countryId;
    public String name;
}
