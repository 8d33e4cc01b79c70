/*
 * Carries the marketplace offers next to the base error fields; the offers list starts empty.
 */
package com.belrelia.sdk.core.models.flashseats;

import java.util.ArrayList;
import java.util.List;

public class EventConfigs extends BaseResonseModel {

    private List<Offer> offers = new ArrayList<>();

    public List<Offer> getOffers() {
        return offers;
    }
}
