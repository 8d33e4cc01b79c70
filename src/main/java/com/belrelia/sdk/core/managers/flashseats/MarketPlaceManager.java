/*
 * Wraps a ticket marketplace web API: fetching listings and seat-map URLs, creating and retracting
 * listings, working out seller and buyer fees, buying a listing, and caching country and state
 * lists. One shared instance holds a single HTTP client, the basic auth value and the logged-in
 * user read from shared preferences. Every request sends that auth value, and calls made on the
 * member's behalf also send the user's member id, mobile id and token. Each call is asynchronous
 * and reports through a listener: a null reply becomes a generic 400 response, a reply with a
 * nonzero error code and at least one message goes to the failure callback, and a network error
 * becomes a response holding the exception's code and message.
 */
package com.belrelia.sdk.core.managers.flashseats;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrelia.sdk.core.Configs;
import com.belrelia.sdk.core.R;
import com.belrelia.sdk.core.Settings;
import com.belrelia.sdk.core.enums.TargetAPIType;
import com.belrelia.sdk.core.events.HttpClientCallback;
import com.belrelia.sdk.core.events.flashseats.OnBuyOfferListener;
import com.belrelia.sdk.core.events.flashseats.OnBuyerFeesReceivedListener;
import com.belrelia.sdk.core.events.flashseats.OnConfirmListingListener;
import com.belrelia.sdk.core.events.flashseats.OnEventMapURLReceivedListener;
import com.belrelia.sdk.core.events.flashseats.OnListingRetractListener;
import com.belrelia.sdk.core.events.flashseats.OnQuantityOfferListingsListener;
import com.belrelia.sdk.core.events.flashseats.OnRetrieveOfferListingsListener;
import com.belrelia.sdk.core.events.flashseats.OnTicketSellerFeesListener;
import com.belrelia.sdk.core.events.flashseats.OnTicketsForListingListener;
import com.belrelia.sdk.core.exceptions.NetworkException;
import com.belrelia.sdk.core.http.HttpClient;
import com.belrelia.sdk.core.http.HttpClientFactory;
import com.belrelia.sdk.core.http.HttpUtils;
import com.belrelia.sdk.core.managers.DeviceManager;
import com.belrelia.sdk.core.managers.ResourceManager;
import com.belrelia.sdk.core.models.flashseats.BaseResonseModel;
import com.belrelia.sdk.core.models.flashseats.BuyerFeeResponse;
import com.belrelia.sdk.core.models.flashseats.CountriesResponse;
import com.belrelia.sdk.core.models.flashseats.Country;
import com.belrelia.sdk.core.models.flashseats.EventConfigs;
import com.belrelia.sdk.core.models.flashseats.Offer;
import com.belrelia.sdk.core.models.flashseats.OfferList;
import com.belrelia.sdk.core.models.flashseats.OfferListings;
import com.belrelia.sdk.core.models.flashseats.SellerFeesResponse;
import com.belrelia.sdk.core.models.flashseats.State;
import com.belrelia.sdk.core.models.flashseats.StatesResponse;
import com.belrelia.sdk.core.models.flashseats.TicketListing;
import com.belrelia.sdk.core.models.flashseats.User;
import com.belrelia.sdk.core.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketPlaceManager {

    public String TAG = MarketPlaceManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and then reused; updateEnvironment changes its client,
     * auth value and user in place rather than replacing the instance.
     */
    private static MarketPlaceManager sharedInstance;

    /**
     * Bound to the host chosen for the API environment at the time it was built, so it is rebuilt
     * whenever updateEnvironment runs.
     */
    private HttpClient httpClient;

    /**
     * Holds the user parsed from shared preferences. It stays null until getUser finds a stored
     * value, and updateEnvironment sets it back to null.
     */
    private User mUser;

    /**
     * Sent as the Authorization header on every request in this class. It is read from Settings in
     * the constructor and again in updateEnvironment.
     */
    private String basicAuth;

    /**
     * Preference key under which the user is stored as JSON. This class only reads that key in
     * getUser and never writes it.
     */
    private static final String FLASH_SEAT_USER_KEY = "flash_seat_user_key";

    /**
     * Starts as an empty list. fetchCountries replaces the whole list only when the server returns
     * at least one country; an empty or failed reply leaves it as it was.
     */
    private List<Country> countries = new ArrayList<>();

    /**
     * Starts as an empty list and is replaced as a whole by fetchStates under the same non-empty
     * rule. getStates(long) filters this list by country.
     */
    private List<State> states = new ArrayList<>();

    /**
     * Protected, so callers normally go through getInstance. The auth value is read before the
     * client is built, and the country and state fetches are started by getInstance after
     * construction, not here.
     */
    protected MarketPlaceManager() {
        this.basicAuth = Settings.getInstance().getFlashSeatsBasicAuth();
        String host = HttpUtils.getHost(Settings.getInstance().getApiEnvironment(), TargetAPIType.TargetAPITypeVeritix);
        httpClient = HttpClientFactory.create(host);
    }

    /**
     * Reads the preferences only while no user is cached. A stored JSON string is parsed with the
     * shared Gson instance and kept, so later calls return that same object. If the key is missing
     * or empty, the method returns null and looks again on the next call, so a user stored later
     * is still picked up.
     */
    public User getUser() {
        if (mUser == null) {
            SharedPreferences pref = Settings.getInstance().getSharedPreferences();
            String jsonUser = pref.getString(FLASH_SEAT_USER_KEY, null);
            if (!TextUtils.isEmpty(jsonUser)) {
                mUser = ResourceManager.getInstance().getGsonInstance().fromJson(jsonUser, User.class);
            }
        }
        return mUser;
    }

    /**
     * The first call builds the instance and starts both lookup requests. Because those requests
     * are asynchronous, getCountries and getStates can still return empty lists right after this
     * method returns.
     */
    public static MarketPlaceManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MarketPlaceManager();
            sharedInstance.fetchCountries();
            sharedInstance.fetchStates();
        }
        return sharedInstance;
    }

    /**
     * Rebuilds the client for the current API environment, reloads the auth value and drops the
     * kept user, so the next call reads the one logged in now. Countries and states already
     * fetched are not reloaded.
     */
    public void updateEnvironment() {
        String host = HttpUtils.getHost(Settings.getInstance().getApiEnvironment(), TargetAPIType.TargetAPITypeVeritix);
        httpClient = HttpClientFactory.create(host);
        this.basicAuth = Settings.getInstance().getFlashSeatsBasicAuth();
        mUser = null;
    }

    /**
     * Asks the server for the seller fees on listing the given tickets at the listing's price per
     * ticket. The checks run in order: logged in, then a nonzero price, then non-null ids. A call
     * with price 0 and null ids therefore reports only the missing price. An empty id list passes
     * the checks and is sent as an empty string.
     */
    public void getSellerFeesDetails(final List<Long> ticketIds, final TicketListing listing, final OnTicketSellerFeesListener listener) {
        // Built before any check so that the login failure and a null server reply share the same
        // 400 response carrying the localized generic message.
        final SellerFeesResponse genericResponse = new SellerFeesResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        if (!UserManager.getInstance().isUserLoggedIn()) {
            listener.onTicketSellerFeesDetailsFailed(genericResponse);
            return;
        }

        if (listing.getPricePerTicket() == 0L) {
            SellerFeesResponse errorFeesResponse = new SellerFeesResponse();
            errorFeesResponse.errorCode = 400;
            errorFeesResponse.errorMessages = new String[]{"Price per ticket is missing"};
            listener.onTicketSellerFeesDetailsFailed(errorFeesResponse);
            return;
        } else if (ticketIds == null) {
            SellerFeesResponse errorFeesResponse = new SellerFeesResponse();
            errorFeesResponse.errorCode = 400;
            errorFeesResponse.errorMessages = new String[]{"Ticket ids are missing."};
            listener.onTicketSellerFeesDetailsFailed(errorFeesResponse);
            return;
        }

        // The anonymous subclass initializer fills the map as it is created. Each getUser call
        // after the first read returns the cached user without touching the preferences again.
        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        // The ticket ids are joined with commas, so ids 101 and 102 are sent as "tics"="101,102",
        // next to the site skin id, member id and price per ticket.
        Map<String, Object> queryParams = new HashMap<String, Object>() {{
            put("ss", Configs.getFlashSeatsSiteSkinId());
            put("mid", getUser().getMemberId());
            put("ppt", listing.getPricePerTicket());
            put("tics", TextUtils.join(",", ticketIds));
        }};

        httpClient.get("trades.svc/SellerFeeCalculations", queryParams, requestHeader, true, SellerFeesResponse.class, new HttpClientCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                SellerFeesResponse fees = (SellerFeesResponse) responseObject;
                // A reply counts as failed only when its error code is nonzero and it carries at
                // least one message. A nonzero code with an empty message array goes to the
                // success callback.
                if (fees == null || (fees.errorCode != 0 && fees.errorMessages.length > 0)) {
                    if (fees == null) {
                        fees = genericResponse;
                    }
                    listener.onTicketSellerFeesDetailsFailed(fees);
                } else {
                    listener.onTicketSellerFeesDetailsReceived(fees);
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
                // The exception's code and message take the place of the generic 400 response, so
                // the listener sees what the network layer reported.
                SellerFeesResponse errorResponse = new SellerFeesResponse() {{
                    errorCode = ex.getErrorCode();
                    errorMessages = new String[]{ex.getMessage()};
                }};
                listener.onTicketSellerFeesDetailsFailed(errorResponse);
            }
        });
    }

    /**
     * Creates a listing for the given tickets through a POST. It makes the same checks, in the
     * same order, as getSellerFeesDetails, but reports a zero price as "Asking price is missing.".
     */
    public void listTicketsForSale(final List<Long> ticketIds, final TicketListing listing, final OnConfirmListingListener listingListener) {
        final OfferListings genericResponse = new OfferListings();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        if (!UserManager.getInstance().isUserLoggedIn()) {
            listingListener.onConfirmListingFailed(genericResponse);
            return;
        }

        if (listing.getPricePerTicket() == 0L) {
            OfferListings errorListingResponse = new OfferListings();
            errorListingResponse.errorCode = 400;
            errorListingResponse.errorMessages = new String[]{"Asking price is missing."};
            listingListener.onConfirmListingFailed(errorListingResponse);
            return;
        } else if (ticketIds == null) {
            OfferListings errorListingResponse = new OfferListings();
            errorListingResponse.errorCode = 400;
            errorListingResponse.errorMessages = new String[]{"Ticket ids are missing."};
            listingListener.onConfirmListingFailed(errorListingResponse);
            return;
        }

        // The body is built field by field. If a put throws, the stack trace is printed and the
        // request is still sent with the fields added before the failure.
        JSONArray sellIdsJSONArray = new JSONArray(ticketIds);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AskingPrice", listing.getPricePerTicket());
            jsonObject.put("TicketIds", sellIdsJSONArray);
            jsonObject.put("ParkingTicketId", "");
            jsonObject.put("ListingNotes", listing.getSellerNotes());
            jsonObject.put("SplitFormat", listing.getSplitFormat());
            jsonObject.put("MinimumSplit", 0);
            JSONObject notificationJSONObject = new JSONObject();
            notificationJSONObject.put("AmountToNotifyOn", 0.0);
            // The new-bid alert flag on the listing is sent as 2 when alerts are enabled and as 3
            // when they are not.
            notificationJSONObject.put("BidNotification", listing.getIsAlertsForNewBidsEnabled() ? 2 : 3);
            jsonObject.put("NotificationInfo", notificationJSONObject);
            JSONObject autoSellObject = new JSONObject();
            autoSellObject.put("AutoSell", true);
            // Auto-sell is switched on, with the auto-sell price set to the same price per ticket
            // that is sent as the asking price.
            autoSellObject.put("AutoSellPrice", listing.getPricePerTicket());
            jsonObject.put("AutoSellInfo", autoSellObject);
            jsonObject.put("OfferExpiryFormat", listing.getExpirationFormat());
            jsonObject.put("SiteSkinId", 0);
            jsonObject.put("MemberId", getUser().getMemberId());
            jsonObject.put("ActivityType", 1);
            jsonObject.put("DeviceType", DeviceManager.getInstance().getCurrentDevice().getOs());
            jsonObject.put("DeviceIdentifier", DeviceUtils.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        // Posted with no query parameters; the JSON text is the request body and the reply is
        // parsed as OfferListings.
        httpClient.post("OfferListings.svc/CreateOfferListing", null, requestHeader, jsonObject.toString(), true, OfferListings.class, new HttpClientCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                OfferListings offerListings = (OfferListings) responseObject;
                if (offerListings == null || (offerListings.errorCode != 0 && offerListings.errorMessages.length > 0)) {
                    if (offerListings == null) {
                        offerListings = genericResponse;
                    }
                    listingListener.onConfirmListingFailed(offerListings);
                } else {
                    listingListener.onConfirmListingSuccess(offerListings);
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
                OfferListings errorResponse = new OfferListings() {{
                    errorCode = ex.getErrorCode();
                    errorMessages = new String[]{ex.getMessage()};
                }};
                listingListener.onConfirmListingFailed(errorResponse);
            }
        });
    }

    /**
     * Retracts a listing by posting an update whose action is "retract". It does not check the
     * login state first and reads the member data straight from getUser for both the body and the
     * headers. The result handling matches the other listing calls.
     */
    public void retractTicketListing(long offerListingId, final OnListingRetractListener listener) {

        final OfferListings genericResponse = new OfferListings();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        // The device type and device identifier are sent in the body, as they are when a listing
        // is created.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("OfferListingId", offerListingId);
            jsonObject.put("Action", "retract");
            jsonObject.put("SiteSkinId", 0);
            jsonObject.put("MemberId", getUser().getMemberId());
            jsonObject.put("ActivityType", 1);
            jsonObject.put("DeviceType", DeviceManager.getInstance().getCurrentDevice().getOs());
            jsonObject.put("DeviceIdentifier", DeviceUtils.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        httpClient.post("OfferListings.svc/UpdateOfferListing", null, requestHeader, jsonObject.toString(), true, OfferListings.class, new HttpClientCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                OfferListings offerListings = (OfferListings) responseObject;
                if (offerListings == null || (offerListings.errorCode != 0 && offerListings.errorMessages.length > 0)) {
                    if (offerListings == null) {
                        offerListings = genericResponse;
                    }
                    listener.onListingRetractFailed(offerListings);
                } else {
                    listener.onListingRetractSuccess(offerListings);
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
                OfferListings errorResponse = new OfferListings() {{
                    errorCode = ex.getErrorCode();
                    errorMessages = new String[]{ex.getMessage()};
                }};
                listener.onListingRetractFailed(errorResponse);
            }
        });
    }

    /**
     * Loads the event configurations for the configured site skin, with "acl" set to true and only
     * the Authorization header. On success the offers are written to CacheManager, and the
     * listener receives the list read back from that cache rather than the list in the reply.
     */
    public void getOfferListings(final OnRetrieveOfferListingsListener listener) {
        final EventConfigs genericResponse = new EventConfigs();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
        }};

        Map<String, Object> queryParams = new HashMap<String, Object>() {{
            put("acl", true);
        }};

        // The site skin id is placed in the path, so an id of 7 gives
        // "SiteSkins.svc/7/EventConfigs".
        String path = String.format("SiteSkins.svc/%s/EventConfigs", Configs.getFlashSeatsSiteSkinId());

        httpClient.get(path, queryParams, requestHeader, true, EventConfigs.class, new HttpClientCallback() {

            @Override
            public void onSuccess(Object responseObject) {
                EventConfigs eventConfig = (EventConfigs) responseObject;
                if (eventConfig == null || (eventConfig.errorCode != 0 && eventConfig.errorMessages.length > 0)) {
                    if (eventConfig == null) {
                        eventConfig = genericResponse;
                    }
                    listener.onRetrieveOfferListingFailed(eventConfig);
                } else {
                    MarketPlaceManager.this.saveOffers(eventConfig.getOffers());
                    listener.onRetrieveOfferListingSuccess(MarketPlaceManager.this.getOffers());
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
                EventConfigs errorResponse = new EventConfigs() {{
                    errorCode = ex.getErrorCode();
                    errorMessages = new String[]{ex.getMessage()};
                }};
                listener.onRetrieveOfferListingFailed(errorResponse);
            }
        });
    }

    /**
     * Storage is handed to the CacheManager singleton; this class keeps no copy of the offers.
     */
    public void saveOffers(List<Offer> offers) {
        CacheManager.getInstance().saveOfferData(offers);
    }

    public List<Offer> getOffers() {
        return CacheManager.getInstance().getOffers();
    }

    /**
     * The lookup by id is done by CacheManager against the offers last saved through saveOffers.
     */
    public Offer getOffer(String offerId) {
        return CacheManager.getInstance().getOffer(offerId);
    }


    /**
     * Fetches the listings for one event using only the Authorization header. On success it passes
     * only the inner offerListings list to the listener, not the whole response.
     */
    public void getOfferListingsForEvent(long eventId, final OnQuantityOfferListingsListener listener) {
        final OfferListings genericResponse = new OfferListings();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
        }};

        Map<String, Object> queryParams = new HashMap<String, Object>() {{
            put("ss", Configs.getFlashSeatsSiteSkinId());
        }};

        // The event id fills the path, so event 42 gives "EventConfigs.svc/42/OfferListings".
        String path = String.format("EventConfigs.svc/%d/OfferListings", eventId);

        httpClient.get(path, queryParams, requestHeader, true, OfferListings.class, new HttpClientCallback() {

            @Override
            public void onSuccess(final Object responseObject) {
                OfferListings response = (OfferListings) responseObject;
                if (response == null || (response.errorCode != 0 && response.errorMessages.length > 0)) {
                    if (response == null) {
                        response = genericResponse;
                    }
                    listener.onQuantityOfferListingFailed(response);
                } else {
                    listener.onQuantityOfferListingSuccess(response.offerListings);
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
                OfferListings errorResponse = new OfferListings() {{
                    errorCode = ex.getErrorCode();
                    errorMessages = new String[]{ex.getMessage()};
                }};
                listener.onQuantityOfferListingFailed(errorResponse);
            }
        });
    }

    /**
     * Gets an event's seat map as a raw String reply. A null reply and a network error both end in
     * the failure callback, which takes no arguments, so the listener gets neither an error code
     * nor a message.
     */
    public void getEventSeatMapUrl(long eventId, final OnEventMapURLReceivedListener listener) {
        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
        }};

        Map<String, Object> queryParams = new HashMap<String, Object>() {{
            put("ss", Configs.getFlashSeatsSiteSkinId());
        }};

        String path = String.format("EventConfigs.svc/%d/venueseatingmaps", eventId);

        httpClient.get(path, queryParams, requestHeader, true, String.class, new HttpClientCallback() {

            @Override
            public void onSuccess(final Object responseObject) {
                String response = (String) responseObject;
                if (response == null) {
                    listener.onEventMapURLReceivedFailure();
                } else {
                    listener.onEventMapURLReceived(response);
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
                listener.onEventMapURLReceivedFailure();
            }
        });
    }

    /**
     * Looks up one listing by id, sent as the "ol" query parameter. On success the listener gets
     * the first entry of the returned list, or null when that list is empty, so the received
     * callback must handle a null offer.
     */
    public void getTicketsForListing(long listingId, final OnTicketsForListingListener listener) {

        final OfferListings genericResponse = new OfferListings();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
        }};

        Map<String, Object> queryParams = new HashMap<String, Object>() {{
            put("ss", Configs.getFlashSeatsSiteSkinId());
            put("ol", listingId);
        }};

        httpClient.get("EventConfigs.svc/OfferListings", queryParams, requestHeader, true, OfferListings.class, new HttpClientCallback() {

            @Override
            public void onSuccess(Object responseObject) {
                OfferListings listings = (OfferListings) responseObject;
                if (listings == null || (listings.errorCode != 0 && listings.errorMessages.length > 0)) {
                    if (listings == null) {
                        listings = genericResponse;
                    }
                    listener.onTicketsForListingFailure(listings);
                } else {
                    OfferList offer = null;
                    if(listings.offerListings.size() > 0) {
                        offer = listings.offerListings.get(0);
                    }
                    listener.onTicketsForListingReceived(offer);
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
                // A plain base model is enough here to carry the network error code and message to
                // the failure callback.
                BaseResonseModel errorResponse = new BaseResonseModel() {{
                    errorCode = ex.getErrorCode();
                    errorMessages = new String[]{ex.getMessage()};
                }};
                listener.onTicketsForListingFailure(errorResponse);
            }
        });
    }

    /**
     * Asks for the buyer fees on buying the given quantity of tickets from a listing. It makes no
     * login check and sends only the Authorization header. For listing 5 and quantity 2 the query
     * holds "ol"=5 and "qtb"=2, alongside the site skin id.
     */
    public void getBuyerFeesDetails(final Long listingId, final int quantity, final OnBuyerFeesReceivedListener listener) {

        final BuyerFeeResponse genericResponse = new BuyerFeeResponse();
        genericResponse.errorCode = 400;
        genericResponse.errorMessages = new String[]{Settings.getInstance().getContext().getResources().getString(R.string.generic_message)};

        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
        }};

        Map<String, Object> queryParams = new HashMap<String, Object>() {{
            put("ss", Configs.getFlashSeatsSiteSkinId());
            put("ol", listingId);
            put("qtb", quantity);
        }};

        httpClient.get("Trades.svc/BuyerFeeCalculations", queryParams, requestHeader, true, BuyerFeeResponse.class, new HttpClientCallback() {

            @Override
            public void onSuccess(Object responseObject) {
                BuyerFeeResponse response = (BuyerFeeResponse) responseObject;
                if (response == null || (response.errorCode != 0 && response.errorMessages.length > 0)) {
                    if (response == null) {
                        response = genericResponse;
                    }
                    listener.onBuyerFeesReceivedFailed(response);
                } else {
                    listener.onBuyerFeesReceivedSuccess(response);
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
                BuyerFeeResponse errorResponse = new BuyerFeeResponse() {{
                    errorCode = ex.getErrorCode();
                    errorMessages = new String[]{ex.getMessage()};
                }};
                listener.onBuyerFeesReceivedFailed(errorResponse);
            }
        });
    }

    /**
     * Fills the countries list in the background and is called only from getInstance. A failed
     * request is ignored, so the list stays as it was and callers get no signal.
     */
    private void fetchCountries() {
        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
        }};

        Map<String, Object> queryParams = new HashMap<String, Object>() {{
            put("ss", Configs.getFlashSeatsSiteSkinId());
        }};

        httpClient.get("Countries.svc/", queryParams, requestHeader, true, CountriesResponse.class, new HttpClientCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                CountriesResponse response = (CountriesResponse) responseObject;
                // The list is replaced only when the reply holds at least one country, so an empty
                // reply never wipes countries fetched earlier.
                if (response != null && response.countries.size() > 0) {
                    MarketPlaceManager.this.countries = response.countries;
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
            }
        });
    }

    /**
     * Fills the states list in the background under the same rules as fetchCountries. It is called
     * only from getInstance, and a failure is ignored without notice.
     */
    private void fetchStates() {
        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
        }};

        Map<String, Object> queryParams = new HashMap<String, Object>() {{
            put("ss", Configs.getFlashSeatsSiteSkinId());
        }};

        httpClient.get("States.svc/", queryParams, requestHeader, true, StatesResponse.class, new HttpClientCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                StatesResponse response = (StatesResponse) responseObject;
                if (response != null && response.states.size() > 0) {
                    MarketPlaceManager.this.states = response.states;
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
            }
        });
    }

    /**
     * Returns the field itself, not a copy. It may still be the initial empty list if the fetch
     * has not finished or has failed.
     */
    public List<Country> getCountries() {
        return countries;
    }

    public List<State> getStates() {
        return states;
    }

    /**
     * Builds a new list on each call holding the cached states whose countryId matches. With
     * states for countries 1, 2 and 1 and a countryId of 1, the result holds the first and third.
     * The local list shadows the field, which is why the loop reads this.states. The result is
     * empty when nothing matches or the states have not loaded yet.
     */
    public List<State> getStates(long countryId) {
        List<State> states = new ArrayList<>();
        for (State state : this.states) {
            if (state.countryId == countryId) {
                states.add(state);
            }
        }
        return states;
    }

    /**
     * Buys the given quantity from an offer listing with the chosen settlement method, sending the
     * total price including fees and taxes as the caller supplies it. The login state is checked
     * first, and the shared generic response from BaseResonseModel is used for that failure and
     * for a null reply.
     */
    public void purchaseOfferListing(OfferList offer, long quantity, long settlementId, double totalPrice, final OnBuyOfferListener listener) {

        if (!UserManager.getInstance().isUserLoggedIn()) {
            listener.onBuyOfferFailed(BaseResonseModel.getGenericResponse());
            return;
        }

        JSONObject body = new JSONObject();

        try {
            // The listing id and split format are copied from the offer, so the purchase uses the
            // same split setting as the listing.
            body.put("OfferListingId", offer.offerListingId);
            body.put("Quantity", quantity);
            body.put("SettlementMethodId", settlementId);
            body.put("TradeAction", 2);
            body.put("SiteSkinId", Configs.getFlashSeatsSiteSkinId());
            body.put("MemberId", getUser().getMemberId());
            body.put("ActivityType", 1);
            body.put("TotalPriceIncludingFeesAndTaxes", totalPrice);
            body.put("SplitFormat", offer.splitFormat);
            body.put("DeviceType", DeviceManager.getInstance().getCurrentDevice().getOs());
            body.put("DeviceIdentifier", DeviceUtils.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> requestHeader = new HashMap<String, Object>() {{
            put("Authorization", basicAuth);
            put("MemberId", getUser().getMemberId());
            put("MobileId", getUser().getMobileId());
            put("Token", getUser().getToken());
        }};

        // The body is posted to the trades endpoint with no query parameters. The reply is parsed
        // as the base model and, when it passes the error check, goes to the success callback
        // unchanged.
        httpClient.post("Trades.svc/", null, requestHeader, body.toString(), true, BaseResonseModel.class, new HttpClientCallback() {

            @Override
            public void onSuccess(Object responseObject) {
                BaseResonseModel response = (BaseResonseModel) responseObject;
                if (response == null || (response.errorCode != 0 && response.errorMessages.length > 0)) {
                    if (response == null) {
                        response = BaseResonseModel.getGenericResponse();
                    }
                    listener.onBuyOfferFailed(response);
                } else {
                    listener.onBuyOfferSuccess(response);
                }
            }

            @Override
            public void onFailure(NetworkException ex) {
                BaseResonseModel errorResponse = new BaseResonseModel() {{
                    errorCode = ex.getErrorCode();
                    errorMessages = new String[]{ex.getMessage()};
                }};
                listener.onBuyOfferFailed(errorResponse);
            }
        });
    }
}
