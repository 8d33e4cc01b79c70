/*
 * Drives UserManager against the test server's data. It covers a failed and a successful login,
 * the mobile ID QR code and logout. It then creates an account, rejects the same address a second
 * time and resets a password. It also moves a ticket from one member to another and recalls it,
 * and adds payment cards. One test points the API host at a closed port to see a request that
 * reaches no server fail. Results come back through Answer, and request bodies are read with
 * posted.
 */
package com.belrelia.sdk.core.managers.flashseats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.belrelia.sdk.core.Answer;
import com.belrelia.sdk.core.TicketingExample;
import com.belrelia.sdk.core.TicketingTest;
import com.belrelia.sdk.core.enums.ApiEnvironment;
import com.belrelia.sdk.core.enums.TargetAPIType;
import com.belrelia.sdk.core.enums.flashseats.CardType;
import com.belrelia.sdk.core.enums.flashseats.TicketState;
import com.belrelia.sdk.core.exceptions.NetworkException;
import com.belrelia.sdk.core.http.HttpUtils;
import com.belrelia.sdk.core.models.flashseats.CreditCard;
import com.belrelia.sdk.core.models.flashseats.LoginResponse;
import com.belrelia.sdk.core.models.flashseats.Order;
import com.belrelia.sdk.core.models.flashseats.SettlementMethod;
import com.belrelia.sdk.core.models.flashseats.Ticket;
import com.belrelia.sdk.core.models.flashseats.TicketRecipient;
import com.belrelia.sdk.core.models.flashseats.User;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class UserManagerTest extends TicketingTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accountSignInOutCreationPasswordResetAndMobileId() throws Exception {
        UserManager users = UserManager.getInstance();
        Answer wrong = new Answer();
        users.login("ann@example.com", "not-it", false, wrong);
        // A wrong password comes back through the failure callback, whose LoginResponse carries
        // the 401.
        assertEquals(401, wrong.<LoginResponse>await().errorCode);
        assertFalse(wrong.ok);

        User ann = login("ann@example.com");
        assertTrue(users.isUserLoggedIn());
        assertEquals("ann@example.com", ann.getEmail());
        // Logging in also sets the member on MarketPlaceManager.
        assertEquals("1001", MarketPlaceManager.getInstance().getUser().getMemberId());

        // The QR image is drawn off the main thread only, and carries the member's mobile ID.
        assertThrows(IllegalStateException.class, () -> users.getMobileIdImage(240));
        // A one-slot array lets the thread hand its bitmap back, since a lambda can capture only
        // effectively final locals.
        Bitmap[] qr = new Bitmap[1];
        Thread drawing = new Thread(() -> {
            try {
                qr[0] = users.getMobileIdImage(240);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        drawing.start();
        // join makes the bitmap ready before the pixels are read.
        drawing.join();
        int[] pixels = new int[240 * 240];
        qr[0].getPixels(pixels, 0, 240, 0, 0, 240, 240);
        // Reads the bitmap's ARGB pixels and decodes them as a QR code; HybridBinarizer turns
        // their luminance into black and white.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(240, 240, pixels)))).getText();
        // The decoded text must equal what MobileIdManager builds for the signed-in member, and
        // must contain that member's mobile ID.
        assertEquals(new MobileIdManager().flashIdForMemberId(), text);
        assertTrue(text.contains(ann.getMobileId()));

        Answer logout = new Answer();
        users.logout(logout);
        logout.await();
        assertTrue(logout.ok);
        assertNull(users.getUser());
        assertFalse(users.isUserLoggedIn());

        // nanoTime makes the address differ from any fixed one, so this first creation succeeds.
        String email = "new" + System.nanoTime() + "@example.com";
        Answer created = new Answer();
        users.createAccount(email, "fresh-pass", "Nia", "Novak", "5550100", created);
        User nia = created.await();
        assertTrue(created.ok);
        assertTrue(users.isUserLoggedIn());
        // After the logout the marketplace acts for the new member, not for the one before.
        assertEquals(nia.getMemberId(), MarketPlaceManager.getInstance().getUser().getMemberId());
        Answer twice = new Answer();
        // The same address a second time is answered with failure.
        users.createAccount(email, "fresh-pass", "Nia", "Novak", "5550100", twice);
        twice.await();
        assertFalse(twice.ok);

        Answer reset = new Answer();
        users.resetPassword("ann+reset@example.com", reset);
        reset.await();
        assertTrue(reset.ok);
        // The email is sent form-encoded, so + becomes %2B and @ becomes %40.
        assertTrue(posted("/ForgotPassword.aspx").contains("txEmailAddr=ann%2Breset%40example.com"));

        Answer end = new Answer();
        users.logout(end);
        end.await();
    }

    @Test
    public void aPasswordResetThatReachesNoServerFails() throws Exception {
        int port;
        // Binding port 0 takes a free port and closing it frees it again, so nothing listens
        // there.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Only the FlashSeats host moves; setUpSdk restores every host for the next test.
        HttpUtils.setHost(ApiEnvironment.PRODUCTION, TargetAPIType.TargetAPITypeFlashSeats, "https://127.0.0.1:" + port + "/");
        Answer reset = new Answer();
        UserManager.getInstance().resetPassword("ann@example.com", reset);
        reset.await();
        assertFalse(reset.ok);
    }

    @Test
    public void myTicketsTransferRecallAndPaymentMethods() {
        UserManager users = UserManager.getInstance();
        Answer shown = new Answer();
        // The example logs in and then fetches the member's orders into the same Answer.
        TicketingExample.showMyTickets("ben@example.com", PASSWORD, shown);
        Map<Long, Ticket> tickets = tickets(shown.<List<Order>>await(), 7002);
        assertEquals(TicketState.Available, tickets.get(11L).getState());
        assertEquals(TicketState.Listed, tickets.get(13L).getState());
        assertEquals(Long.valueOf(9001), tickets.get(13L).getListingId());
        // Listing 9001, which holds ticket 13, is priced at 60 per ticket.
        assertEquals(60.0, users.getListings(Collections.singletonList(9001L)).get(0).getPricePerTicket(), 0);
        assertEquals(1, users.getMyEvents().size());

        Answer sent = new Answer();
        users.transferTickets(Collections.singletonList(11L),
                new TicketRecipient("Cat", "Cole", "cat@example.com", "Enjoy"), sent);
        sent.await();
        assertTrue(sent.ok);
        Answer again = new Answer();
        users.transferTickets(Collections.singletonList(13L),
                new TicketRecipient("Cat", "Cole", "cat@example.com", "Enjoy"), again);
        // A listed ticket can't be sent.
        assertEquals(400, again.<NetworkException>await().getErrorCode());
        assertFalse(again.ok);

        Answer mine = new Answer();
        users.getUserEvents(mine);
        // The sender's copy of ticket 11 now shows it forwarded to the recipient.
        Ticket forwarded = tickets(mine.<List<Order>>await(), 7002).get(11L);
        assertEquals(TicketState.Forwarded, forwarded.getState());
        assertEquals("cat@example.com", forwarded.getForwardedEmail());
        assertEquals(1, users.getMyTransfers().size());

        // The receiver sees the ticket among her own, available.
        login("cat@example.com");
        // login switches the member without a logout first.
        Answer received = new Answer();
        users.getUserEvents(received);
        Ticket got = tickets(received.<List<Order>>await(), 7002).get(11L);
        assertEquals(TicketState.Available, got.getState());
        assertEquals("cat@example.com", got.getForwardedEmail());
        assertEquals(1, users.getMyEvents().size());

        login("ben@example.com");
        Answer recalled = new Answer();
        // The recall uses the forwarded action id from the sender's copy, so it must run as the
        // sender.
        users.recallTransferTicket(forwarded.getForwardedActionId(), recalled);
        recalled.await();
        assertTrue(recalled.ok);
        Answer available = new Answer();
        users.getEvents(available);
        assertEquals(TicketState.Available, tickets(available.<List<Order>>await(), 7002).get(11L).getState());

        Answer card = new Answer();
        users.addCreditCard(card(10, 1), card);
        card.await();
        assertTrue(card.ok);
        Answer wrongState = new Answer();
        // The same state id paired with country 2, which has no states in the test data, is
        // refused.
        users.addCreditCard(card(10, 2), wrongState);
        wrongState.await();
        assertFalse(wrongState.ok);
        Answer methods = new Answer();
        users.getPaymentMethods(methods);
        List<SettlementMethod> list = methods.await();
        // Only the accepted card is stored; its name is built from the card type and the last four
        // digits.
        assertEquals(1, list.size());
        assertEquals("Visa ending 1111", list.get(0).name);
    }

    /**
     * Maps ticket ids to tickets for one order id; if no order matches, the map is empty and
     * lookups return null.
     */
    private static Map<Long, Ticket> tickets(List<Order> orders, long orderId) {
        Map<Long, Ticket> tickets = new HashMap<>();
        for (Order order : orders) {
            if (order.getOrderId() == orderId) {
                for (Ticket ticket : order.getTickets()) {
                    tickets.put(ticket.getTicketId(), ticket);
                }
            }
        }
        return tickets;
    }

    /**
     * Builds the same Visa card each time, varying only the state and country ids.
     */
    private static CreditCard card(long stateId, long countryId) {
        CreditCard card = new CreditCard();
        card.setFullName("Ben Baker");
        card.setCardType(CardType.Visa);
        card.setCardNumber(4111111111111111L);
        card.setExpMonth(12);
        card.setExpYear(2039);
        card.setAddressLineOne("1 Pier Road");
        card.setCity("New York");
        card.setZipCode("10001");
        card.setStateId(stateId);
        card.setCountryId(countryId);
        return card;
    }
}
