package com.belrelia.sdk.core.models.flashseats;

/** What the buyer has picked so far in the find-tickets wizard. */
public class FindTicketOptions {

    private static final FindTicketOptions instance = new FindTicketOptions();

    /**
     * Null until a listing is picked. It is shared process-wide, so it survives between screens.
     */
    private OfferList selectedOfferList;

    public static FindTicketOptions getInstance() {
        return instance;
    }

    public OfferList getSelectedOfferList() {
        return selectedOfferList;
    }

    public void setSelectedOfferList(OfferList selectedOfferList) {
        this.selectedOfferList = selectedOfferList;
    }
}
