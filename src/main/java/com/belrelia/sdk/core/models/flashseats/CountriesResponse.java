/*
 * Holds a country list answer; countries starts empty, so a missing list reads as no countries.
 */
package com.belrelia.sdk.core.models.flashseats;

import java.util.ArrayList;
import java.util.List;

public class CountriesResponse extends BaseResonseModel {

    public List<Country> countries = new ArrayList<>();
}
