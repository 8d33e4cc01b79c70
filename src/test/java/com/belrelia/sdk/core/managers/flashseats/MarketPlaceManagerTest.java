/*
 * Walks a signed-in member through selling and buying on the marketplace. It quotes seller fees,
 * lists two tickets, then retracts that listing. It then finds an event's offer, quotes buyer fees
 * for two tickets and buys them. Last, it checks that the listing shrank and the buyer holds the
 * tickets. A second test shows that buying with nobody signed in fails.
 */
package com.belrelia.sdk.core.managers.flashseats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrelia.sdk.core.Answer;
import com.belrelia.sdk.core.TicketingTest;
import com.belrelia.sdk.core.models.flashseats.BuyerFeeResponse;
import com.belrelia.sdk.core.models.flashseats.Offer;
import com.belrelia.sdk.core.models.flashseats.OfferList;
import com.belrelia.sdk.core.models.flashseats.OfferListings;
import com.belrelia.sdk.core.models.flashseats.Order;
import com.belrelia.sdk.core.models.flashseats.SellerFeesResponse;
import com.belrelia.sdk.core.models.flashseats.TicketListing;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MarketPlaceManagerTest extends TicketingTest {

    @Test
    public void sellRetractAndBuyTickets() {
        MarketPlaceManager market = MarketPlaceManager.getInstance();
        login("dan@example.com");
        // Countries and states were asked for by the first getInstance and have come in order.
        assertEquals(2, market.getCountries().size());
        // States are looked up by country id: country 1 has two, country 2 none.
        assertEquals(2, market.getStates(1).size());
        assertEquals(0, market.getStates(2).size());

        TicketListing listing = new TicketListing();
        listing.setPricePerTicket(50);
        listing.setSellerNotes("Aisle seats");
        List<Long> mine = Arrays.asList(31L, 32L);
        Answer fees = new Answer();
        market.getSellerFeesDetails(mine, listing, fees);
        SellerFeesResponse sellerFees = fees.await();
        // Two tickets at 50 make an asking total of 100, which the quote splits into a fee of 10
        // and proceeds of 90.
        assertEquals(10.0, sellerFees.sellerFee, 0.001);
        assertEquals(90.0, sellerFees.proceeds, 0.001);
        Answer listed = new Answer();
        market.listTicketsForSale(mine, listing, listed);
        OfferListings created = listed.await();
        assertTrue(listed.ok);
        assertEquals("Aisle seats", created.getListings().get(0).getSellerNotes());
        Answer retracted = new Answer();
        // Retracts by the listing id the listing call returned, so the two calls must run in this
        // order.
        market.retractTicketListing(created.getListings().get(0).getListingId(), retracted);
        retracted.await();
        assertTrue(retracted.ok);

        Answer offers = new Answer();
        market.getOfferListings(offers);
        Offer panel = null;
        // Keeps the last offer for event 502; if none matches, panel stays null and the next line
        // throws.
        for (Offer offer : offers.<List<Offer>>await()) {
            if (offer.getEvent().getEventId() == 502) {
                panel = offer;
            }
        }
        // getOffer hands back the same instance the getOfferListings call delivered, not a copy.
        assertSame(panel, market.getOffer(panel.getOfferId()));
        Answer forEvent = new Answer();
        market.getOfferListingsForEvent(502, forEvent);
        OfferList offerList = forEvent.<List<OfferList>>await().get(0);
        assertEquals(9002, offerList.offerListingId);
        Answer map = new Answer();
        market.getEventSeatMapUrl(502, map);
        assertEquals("https://maps.example.com/502.svg", map.await());

        Answer buyerFees = new Answer();
        market.getBuyerFeesDetails(9002L, 2, buyerFees);
        double total = buyerFees.<BuyerFeeResponse>await().total;
        assertEquals(89.6, total, 0.001);
        Answer stale = new Answer();
        // A total of 80.0 differs from the quoted 89.6, and the purchase is answered with failure.
        market.purchaseOfferListing(offerList, 2, 8001, 80.0, stale);
        stale.await();
        assertFalse(stale.ok);
        Answer bought = new Answer();
        market.purchaseOfferListing(offerList, 2, 8001, total, bought);
        bought.await();
        assertTrue(bought.ok);

        Answer left = new Answer();
        market.getTicketsForListing(9002, left);
        // After the purchase of two tickets, one ticket remains on listing 9002.
        assertEquals(1, left.<OfferList>await().quantity);
        Answer orders = new Answer();
        UserManager.getInstance().getEvents(orders);
        int panelTickets = 0;
        // Sums available tickets over every order for event 502, since the bought tickets may
        // arrive in more than one order.
        for (Order order : orders.<List<Order>>await()) {
            if (order.getEvent().getEventId() == 502) {
                panelTickets += order.availableTickets().size();
            }
        }
        assertEquals(2, panelTickets);
    }

    @Test
    public void buyingWhileSignedOutFails() {
        Answer bought = new Answer();
        MarketPlaceManager.getInstance().purchaseOfferListing(new OfferList(), 1, 8001, 44.8, bought);
        bought.await();
        assertFalse(bought.ok);
    }
}
