/*
 * Drives the SDK's card-purchase, linked-account, my-events and ticket-sharing screens under
 * Robolectric, checking what each shows and which screen it starts next. Each test builds a plain
 * host Activity and lets TicketingExample put a screen or list on it. It then clicks views, reads
 * the started Intent from the host's shadow and builds that next activity itself. Answer.drain()
 * is called after the steps whose results come back later, before anything is asserted. The
 * private helpers lay views out at a fixed 480×1600 so RecyclerView rows exist to tap, and
 * myEvents() places a poster under StandIn.DATA for the list to load.
 */
package com.belrelia.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrelia.sdk.core.Answer;
import com.belrelia.sdk.core.TicketingExample;
import com.belrelia.sdk.core.TicketingTest;
import com.belrelia.sdk.core.managers.flashseats.UserManager;
import com.belrelia.sdk.core.models.flashseats.SettlementMethod;
import com.belrelia.sdk.ui.activities.AccountInfoActivity;
import com.belrelia.sdk.ui.activities.EventTicketsActivity;
import com.belrelia.sdk.ui.activities.SignInActivity;
import com.belrelia.sdk.ui.activities.flashseats.marketplace.findticketswizard.AddCreditCardActivity;
import com.belrelia.sdk.ui.activities.flashseats.marketplace.findticketswizard.ConfirmPhoneNumberActivity;
import com.belrelia.sdk.ui.adapters.TicketSharingAdapter;
import com.bridania.master.StandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The SDK's screens as the example shows them, against the ticketing stand-in. */
public class TicketingScreensTest extends TicketingTest {

    @Test
    public void addsACardAndOpensThePhoneStep() {
        login("ann@example.com");
        AddCreditCardActivity screen = openCardStep();
        assertEquals("Hi Ann", text(screen, R.id.txtTopBanner));
        assertTrue(text(screen, R.id.belrelia_total).startsWith("Total with fees: $"));
        TextView number = screen.findViewById(R.id.txtCardNumber);
        // The click comes before any number is typed, so an empty card number must leave an error
        // on the field.
        screen.findViewById(R.id.btnNext).performClick();
        assertNotNull(number.getError());

        // Setting the sixteen digits at once must come back grouped by fours with dashes, so the
        // field reformats its own text as it changes.
        number.setText("4111111111111111");
        assertEquals("4111-1111-1111-1111", number.getText().toString());
        // The card-type button is chosen from the number alone; its background must be the
        // selected drawable before any other field is filled.
        assertEquals(R.drawable.ic_vi_selected, shadowOf(screen.findViewById(R.id.btnVI).getBackground()).getCreatedFromResId());
        // Country position 0 is followed by a state pick at position 1; the next test leaves the
        // state unset with country 1.
        fillForm(screen, 0);
        select(screen, R.id.stateOrProvince, 1);
        screen.findViewById(R.id.btnNext).performClick();
        Answer.drain();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConfirmPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
        // NO_HISTORY on the phone step means it is not kept on the back stack once left.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        ConfirmPhoneNumberActivity confirm = Robolectric.buildActivity(ConfirmPhoneNumberActivity.class, next).setup().get();
        assertEquals(text(screen, R.id.belrelia_event_name), text(confirm, R.id.belrelia_event_name));

        // A fresh Answer reads the saved payment methods back from UserManager, so the check
        // covers the stored card and not just the screen.
        Answer methods = new Answer();
        UserManager.getInstance().getPaymentMethods(methods);
        assertEquals("Visa ending 1111", methods.<List<SettlementMethod>>await().get(0).name);
    }

    @Test
    public void aCountryWithoutStatesNeedsNoStateAndARefusalIsShown() {
        login("ann@example.com");
        AddCreditCardActivity screen = openCardStep();
        TextView number = screen.findViewById(R.id.txtCardNumber);
        // A first number selects the card type and a second clears it, so the test covers the
        // selection being removed, not only set.
        number.setText("4111111111111111");
        number.setText("9111111111111111");
        assertEquals(R.drawable.ic_vi_unselected, shadowOf(screen.findViewById(R.id.btnVI).getBackground()).getCreatedFromResId());
        // No state is selected here. The click must still reach the card check, which rejects the
        // number and shows its text in a toast instead of starting a screen.
        fillForm(screen, 1);
        screen.findViewById(R.id.btnNext).performClick();
        Answer.drain();
        assertEquals("Enter the card type and number.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void linkedAccountsSignInThenShowTheAccount() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The linked-accounts list starts from a single entry, and its first row is tapped while
        // no account is shown.
        RecyclerView list = TicketingExample.showLinkedAccounts(host, new ArrayList<>(Arrays.asList("Tickets,")));
        tap(list, 0);
        Intent signIn = shadowOf(host).getNextStartedActivity();
        // The sign-in screen must be told it runs from settings through the isSettingsFlow extra.
        assertTrue(signIn.getBooleanExtra("isSettingsFlow", false));
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        ((TextView) screen.findViewById(R.id.belrelia_email)).setText("ben@example.com");
        ((TextView) screen.findViewById(R.id.belrelia_password)).setText("wrong");
        // A wrong password must only show a toast and keep the screen open. The retry with
        // PASSWORD from the base class must finish it.
        screen.findViewById(R.id.belrelia_sign_in).performClick();
        Answer.drain();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        ((TextView) screen.findViewById(R.id.belrelia_password)).setText(PASSWORD);
        screen.findViewById(R.id.belrelia_sign_in).performClick();
        Answer.drain();
        assertTrue(screen.isFinishing());

        // After sign-in the list is laid out again, because the added account row exists only
        // after a new layout pass. It then has two items, the signed-in account first.
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("ben@example.com", text(list.getChildAt(0), R.id.account_email));
        // With an account in the first row, the same tap now opens the account details instead of
        // sign-in.
        tap(list, 0);
        Intent info = shadowOf(host).getNextStartedActivity();
        AccountInfoActivity account = Robolectric.buildActivity(AccountInfoActivity.class, info).setup().get();
        assertEquals("Ben Baker", text(account, R.id.account_name));
        assertEquals("ben@example.com", text(account, R.id.account_email));
    }

    @Test
    public void myEventsShowOrdersAndOpenTheirTickets() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = TicketingExample.showMyEvents(host, myEvents());
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        View night = list.getChildAt(0);
        assertEquals("Main Stage Night", text(night, R.id.title));
        assertEquals("Pier Hall", text(night, R.id.venue_name));
        // Month, day and weekday are three separate views; they are joined here only to compare
        // them in one assertion.
        assertEquals("OCT 10 MON", text(night, R.id.month) + " " + text(night, R.id.day) + " " + text(night, R.id.weekday));
        assertTrue(text(night, R.id.event_time).startsWith("7:30 PM"));
        assertEquals("3", text(night, R.id.ticket_count));
        // Only the second order shows the starting label. It also has no poster of its own, so the
        // default drawable is expected.
        assertEquals(View.GONE, night.findViewById(R.id.starting).getVisibility());
        View panel = list.getChildAt(1);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.starting).getVisibility());
        assertEquals(R.drawable.axs_default, shadowOf(((ImageView) panel.findViewById(R.id.eventPoster)).getDrawable()).getCreatedFromResId());
        View loading = night.findViewById(R.id.progress_bar);
        // The first row's poster is loaded off the main thread. The loop idles the main looper and
        // sleeps until the progress bar stops being visible, giving up after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The bar ends INVISIBLE, not GONE, and the poster view then holds a drawable.
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertNotNull(((ImageView) night.findViewById(R.id.eventPoster)).getDrawable());

        tap(list, 0);
        Intent tickets = shadowOf(host).getNextStartedActivity();
        assertEquals(EventTicketsActivity.class.getName(), tickets.getComponent().getClassName());
        // The tickets screen receives the tapped order's id under selectedOrder; 7002 is the id
        // that the next test passes in by hand.
        assertEquals(7002L, tickets.getLongExtra("selectedOrder", 0));
        // The mail-delivery order opens no screen; a dialog with that message is shown instead.
        tap(list, 1);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("Tickets for this event come by mail.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A tap while the list is being changed finds no row and opens nothing.
        list.getAdapter().notifyDataSetChanged();
        // The stale child view is clicked directly, since findViewHolderForAdapterPosition would
        // give no holder before a new layout.
        list.getChildAt(0).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void onlySendableTicketsArePicked() throws Exception {
        // The list is shown only so the orders are in place before EventTicketsActivity looks up
        // order 7002 from its intent.
        TicketingExample.showMyEvents(Robolectric.buildActivity(Activity.class).setup().get(), myEvents());
        Intent intent = new Intent().putExtra("selectedOrder", 7002L);
        EventTicketsActivity screen = Robolectric.buildActivity(EventTicketsActivity.class, intent).setup().get();
        assertEquals("Main Stage Night", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.belrelia_tickets);
        layout(list);
        // Row 1 is a ticket already sent, and its label names the recipient.
        assertEquals("Sent to Cat Cole (cat@example.com)", text(list.getChildAt(1), R.id.share_ticket_sent_to_text));
        // Row 0 is picked and row 1 is refused silently, with no dialog. Row 2 is refused with the
        // can't-forward alert, so exactly one ticket ends up selected.
        tap(list, 0);
        tap(list, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(list, 2);
        assertEquals(screen.getString(R.string.title_can_not_forward_message_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        TicketSharingAdapter adapter = (TicketSharingAdapter) list.getAdapter();
        assertEquals(1, adapter.getSelectedTickets().size());
        assertEquals("7", adapter.getSelectedTickets().get(0).getSeatNumber());
        // A picked row drawn again (scrolled away and back) still shows it picked.
        adapter.notifyDataSetChanged();
        layout(list);
        // After rebinding, row 0 must still draw the blue checkbox; the checked state comes from
        // the adapter's selection, not from the old view.
        assertEquals(R.drawable.ic_checkbox_blue, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.ticket_selection)).getDrawable()).getCreatedFromResId());
        // A second tap on a picked row removes it from the selection.
        tap(list, 0);
        assertTrue(adapter.getSelectedTickets().isEmpty());
    }

    /** The example opens the card step for the first listing on sale; the summary's total has come. */
    private static AddCreditCardActivity openCardStep() {
        // Two drains run before the host's next started activity is read, and one more after the
        // card screen is set up, before the screen is returned.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TicketingExample.buyTickets(host);
        Answer.drain();
        Answer.drain();
        AddCreditCardActivity screen = Robolectric.buildActivity(AddCreditCardActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        Answer.drain();
        return screen;
    }

    /** Fills every field but the card number and the state; expiry next year. */
    private static void fillForm(Activity screen, int country) {
        ((TextView) screen.findViewById(R.id.txtNameOnTheCard)).setText("Ann Archer");
        ((TextView) screen.findViewById(R.id.txtAddressLineOne)).setText("1 Pier Road");
        ((TextView) screen.findViewById(R.id.txtCity)).setText("Hudson");
        ((TextView) screen.findViewById(R.id.txtZipCode)).setText("10001");
        select(screen, R.id.spinnerMonth, 6);
        select(screen, R.id.spinnerYear, 2);
        select(screen, R.id.county, country);
    }

    /**
     * Changing a Spinner's selection reaches its listener only through a layout pass and posted
     * main-thread work, so the whole window is laid out and the looper idled.
     */
    private static void select(Activity screen, int spinnerId, int position) {
        Spinner spinner = screen.findViewById(spinnerId);
        spinner.setSelection(position);
        layout(screen.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures with EXACTLY 480×1600 so the view takes that size whatever its layout params say;
     * that height gives the lists' rows room to be created.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /**
     * A holder exists only for a laid-out row, so the list is laid out first; idling afterwards
     * runs what the click posted, such as starting an activity or showing a dialog.
     */
    private static void tap(RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The example's orders, with their poster on the stand-in. */
    private static String myEvents() throws Exception {
        File poster = new File(StandIn.DATA, "ticketing/posters/501.png");
        poster.getParentFile().mkdirs();
        try (InputStream in = TicketingScreensTest.class.getResourceAsStream("/ticketing/posters/501.png")) {
            Files.copy(in, poster.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (Scanner in = new Scanner(TicketingScreensTest.class.getResourceAsStream("/ticketing/my-events.json"), "UTF-8")) {
            // The \A delimiter makes the Scanner return the whole stream as one token. Each
            // STANDIN marker in the JSON becomes the server's HTTPS base address.
            return in.useDelimiter("\\A").next().replace("STANDIN", StandIn.https());
        }
    }
}
