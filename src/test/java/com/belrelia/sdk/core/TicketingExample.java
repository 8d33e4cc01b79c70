package com.belrelia.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.belrelia.sdk.core.enums.ApiEnvironment;
import com.belrelia.sdk.core.enums.TargetAPIType;
import com.belrelia.sdk.core.events.flashseats.OnEventsReceivedListener;
import com.belrelia.sdk.core.events.flashseats.OnLoginListener;
import com.belrelia.sdk.core.events.flashseats.OnQuantityOfferListingsListener;
import com.belrelia.sdk.core.events.flashseats.OnRetrieveOfferListingsListener;
import com.belrelia.sdk.core.http.HttpUtils;
import com.belrelia.sdk.core.managers.ResourceManager;
import com.belrelia.sdk.core.managers.flashseats.MarketPlaceManager;
import com.belrelia.sdk.core.managers.flashseats.UserManager;
import com.belrelia.sdk.core.models.Order;
import com.belrelia.sdk.core.models.flashseats.EventConfigs;
import com.belrelia.sdk.core.models.flashseats.FindTicketOptions;
import com.belrelia.sdk.core.models.flashseats.LoginResponse;
import com.belrelia.sdk.core.models.flashseats.Offer;
import com.belrelia.sdk.core.models.flashseats.OfferList;
import com.belrelia.sdk.core.models.flashseats.OfferListings;
import com.belrelia.sdk.core.models.flashseats.OrderResponse;
import com.belrelia.sdk.core.models.flashseats.User;
import com.belrelia.sdk.ui.activities.EventTicketsActivity;
import com.belrelia.sdk.ui.activities.flashseats.marketplace.findticketswizard.AddCreditCardActivity;
import com.belrelia.sdk.ui.adapters.LinkedAccountsAdapter;
import com.belrelia.sdk.ui.adapters.MyEventsAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Example of an app that uses the ticketing SDK: it configures Settings and the API hosts, installs
 * the SDK with setContext, then signs a member in and asks for the member's tickets. It also shows
 * the SDK's screens (com.belrelia.sdk.ui): the linked accounts and my events as lists in one of the
 * app's activities, and the buying wizard's card step.
 */
public final class TicketingExample {

    /**
     * Static helpers only; no instances.
     */
    private TicketingExample() {
    }

    /** Run once at the app's start; baseUrl is the ticketing API's address, such as https://host:port. */
    public static void setUp(Application application, String baseUrl) {
        Settings settings = Settings.getInstance();
        settings.setApiEnvironment(ApiEnvironment.PRODUCTION);
        settings.setFlashSeatsCredentials("nycc-example", "example-secret");
        settings.setShortClientId("nycc");
        // All three API types point at the same host.
        for (TargetAPIType api : new TargetAPIType[]{TargetAPIType.TargetAPITypeVeritix,
                TargetAPIType.TargetAPITypeFlashSeats, TargetAPIType.TargetAPITypeReporting}) {
            HttpUtils.setHost(ApiEnvironment.PRODUCTION, api, baseUrl + "/");
        }
        // Comes last, once the environment, credentials, client id and hosts are in place. The
        // crash reports it posts carry the short client id.
        settings.setContext(application);
    }

    /** Signs in, then hands on the member's orders: available, sent, received and listed tickets. */
    public static void showMyTickets(String email, String password, final OnEventsReceivedListener shown) {
        UserManager.getInstance().login(email, password, false, new OnLoginListener() {
            @Override
            public void onLoginSuccess(User user) {
                // The caller's listener gets the orders straight from getUserEvents.
                UserManager.getInstance().getUserEvents(shown);
            }

            @Override
            public void onLoginFailure(LoginResponse response) {
                // A failed sign-in reaches the caller as an events failure, with only the error
                // code and messages carried over.
                OrderResponse failure = new OrderResponse();
                failure.errorCode = response.errorCode;
                failure.errorMessages = response.errorMessages;
                shown.onEventsReceivedFailure(failure);
            }
        });
    }

    /** Linked accounts, one "name,email" row each: a tap signs in, or shows the signed-in account. */
    public static RecyclerView showLinkedAccounts(Activity host, ArrayList<String> accounts) {
        return showList(host, new LinkedAccountsAdapter(host, accounts));
    }

    /** My events from the orders the app keeps (JSON): a tap opens an order's tickets to pick for sharing. */
    public static RecyclerView showMyEvents(Activity host, String ordersJson) {
        // The TypeToken keeps the element type, which a plain List class would lose. Order here is
        // the models one, not the flashseats one.
        List<Order> orders = ResourceManager.getInstance().getGsonInstance().fromJson(ordersJson,
                new TypeToken<List<Order>>() {}.getType());
        // Handed to EventTicketsActivity before the list exists, so a tap can open an order from
        // it.
        EventTicketsActivity.setOrders(orders);
        return showList(host, new MyEventsAdapter(host, MyEventsAdapter.getAdapterItemList(orders, false, false)));
    }

    private static RecyclerView showList(Activity host, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        // The list replaces the activity's whole content.
        host.setContentView(list);
        return list;
    }

    /** Buys from the first listing of the first event on sale: opens the wizard's card step. Needs a signed-in member. */
    public static void buyTickets(final Activity host) {
        MarketPlaceManager.getInstance().getOfferListings(new OnRetrieveOfferListingsListener() {
            @Override
            public void onRetrieveOfferListingSuccess(List<Offer> offers) {
                // An empty offer list throws IndexOutOfBoundsException here.
                final Offer offer = offers.get(0);
                MarketPlaceManager.getInstance().getOfferListingsForEvent(offer.getEvent().getEventId(), new OnQuantityOfferListingsListener() {
                    @Override
                    public void onQuantityOfferListingSuccess(List<OfferList> offerListings) {
                        // The chosen listing travels through FindTicketOptions, so it is set
                        // before the card step starts. The offer itself goes as JSON in the
                        // intent.
                        FindTicketOptions.getInstance().setSelectedOfferList(offerListings.get(0));
                        host.startActivity(new Intent(host, AddCreditCardActivity.class)
                                .putExtra("selectedOffer", new Gson().toJson(offer)));
                    }

                    // On failure nothing opens and nothing is reported.
                    @Override
                    public void onQuantityOfferListingFailed(OfferListings response) {
                    }
                });
            }

            @Override
            public void onRetrieveOfferListingFailed(EventConfigs response) {
            }
        });
    }
}
