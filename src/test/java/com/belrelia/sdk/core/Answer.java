/*
 * Gathers the single result of an asynchronous SDK call, so that a test can wait for it on its own
 * thread. Every success callback of the implemented listeners passes true and its argument to
 * answer, and every failure callback passes false. answer stores the flag and the value, then sets
 * a done mark. await runs the Robolectric main looper until that mark is set or twenty seconds
 * pass, so work posted to the main thread can run meanwhile. drain queues an empty AsyncTask
 * behind earlier ones and awaits it, so a test ends only after those tasks have called back.
 */
package com.belrelia.sdk.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.belrelia.sdk.core.events.flashseats.OnAddCrediCardListener;
import com.belrelia.sdk.core.events.flashseats.OnBuyOfferListener;
import com.belrelia.sdk.core.events.flashseats.OnBuyerFeesReceivedListener;
import com.belrelia.sdk.core.events.flashseats.OnConfirmListingListener;
import com.belrelia.sdk.core.events.flashseats.OnCreateAccountListener;
import com.belrelia.sdk.core.events.flashseats.OnEventMapURLReceivedListener;
import com.belrelia.sdk.core.events.flashseats.OnEventsReceivedListener;
import com.belrelia.sdk.core.events.flashseats.OnForgotPasswordListener;
import com.belrelia.sdk.core.events.flashseats.OnListingRetractListener;
import com.belrelia.sdk.core.events.flashseats.OnLoginListener;
import com.belrelia.sdk.core.events.flashseats.OnLogoutListener;
import com.belrelia.sdk.core.events.flashseats.OnPaymentMethodsReceivedListener;
import com.belrelia.sdk.core.events.flashseats.OnQuantityOfferListingsListener;
import com.belrelia.sdk.core.events.flashseats.OnRecallTicketListener;
import com.belrelia.sdk.core.events.flashseats.OnRetrieveOfferListingsListener;
import com.belrelia.sdk.core.events.flashseats.OnTicketSellerFeesListener;
import com.belrelia.sdk.core.events.flashseats.OnTicketTransferListener;
import com.belrelia.sdk.core.events.flashseats.OnTicketsForListingListener;
import com.belrelia.sdk.core.exceptions.NetworkException;
import com.belrelia.sdk.core.models.flashseats.BaseResonseModel;
import com.belrelia.sdk.core.models.flashseats.BuyerFeeResponse;
import com.belrelia.sdk.core.models.flashseats.EventConfigs;
import com.belrelia.sdk.core.models.flashseats.LoginResponse;
import com.belrelia.sdk.core.models.flashseats.LogoutResponse;
import com.belrelia.sdk.core.models.flashseats.Offer;
import com.belrelia.sdk.core.models.flashseats.OfferList;
import com.belrelia.sdk.core.models.flashseats.OfferListings;
import com.belrelia.sdk.core.models.flashseats.Order;
import com.belrelia.sdk.core.models.flashseats.OrderResponse;
import com.belrelia.sdk.core.models.flashseats.SellerFeesResponse;
import com.belrelia.sdk.core.models.flashseats.SettlementMethod;
import com.belrelia.sdk.core.models.flashseats.User;

import java.util.List;

/** The test's end of an SDK call: takes the one answer, success or failure, that any listener gets. */
public class Answer implements
        OnLoginListener, OnCreateAccountListener, OnLogoutListener, OnForgotPasswordListener,
        OnTicketTransferListener, OnRecallTicketListener, OnEventsReceivedListener,
        OnPaymentMethodsReceivedListener, OnAddCrediCardListener, OnTicketSellerFeesListener,
        OnConfirmListingListener, OnListingRetractListener, OnRetrieveOfferListingsListener,
        OnQuantityOfferListingsListener, OnEventMapURLReceivedListener,
        OnTicketsForListingListener, OnBuyerFeesReceivedListener, OnBuyOfferListener {

    /**
     * True when a success callback fired and false for a failure; read it after await returns.
     */
    public boolean ok;
    /**
     * The callback's argument, or null for callbacks that have none; its type depends on which
     * callback fired, e.g. a User for a successful login but a LoginResponse for a failed one.
     */
    public Object value;
    /**
     * Set last in answer and never cleared, so each Answer serves one call: a later await returns
     * at once with whatever was stored.
     */
    private boolean done;

    /** Runs the main looper until the answer has come, and returns its value. */
    @SuppressWarnings("unchecked")
    public <T> T await() {
        // The deadline is 20000 ms from now; passing it fails the test rather than hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!done) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which also ends the loop.
                fail("no answer");
            }
            // Runs the tasks queued on the main looper, which is where an AsyncTask's
            // onPostExecute and other main-thread posts run, so the callback can arrive.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short pause gives background threads time to make progress between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The cast is unchecked: a wrong T shows up as a ClassCastException where the caller
        // assigns the result. Failure values come back this way too, so check ok.
        return (T) value;
    }

    /** Waits until every request started so far has been answered (AsyncTask runs them in turn). */
    public static void drain() {
        final Answer marker = new Answer();
        // execute runs on AsyncTask's default serial executor, and the marker is set in
        // onPostExecute on the main looper, which is the point await polls for.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                marker.answer(true, null);
            }
        }.execute();
        marker.await();
    }

    /**
     * The one place every callback ends up; done is set after ok and value, so await never sees
     * done without them.
     */
    private void answer(boolean ok, Object value) {
        this.ok = ok;
        this.value = value;
        done = true;
    }

    @Override
    public void onLoginSuccess(User v) {
        answer(true, v);
    }

    @Override
    public void onLoginFailure(LoginResponse v) {
        answer(false, v);
    }

    @Override
    public void onAccountCreationSuccess(User v) {
        answer(true, v);
    }

    @Override
    public void onAccountCreationFailure(LoginResponse v) {
        answer(false, v);
    }

    @Override
    public void onLogoutSuccess(LogoutResponse v) {
        answer(true, v);
    }

    @Override
    public void onLogoutFailure(LogoutResponse v) {
        answer(false, v);
    }

    @Override
    public void onForgotPasswordSuccess(Object v) {
        answer(true, v);
    }

    @Override
    public void onForgotPasswordFailure(NetworkException v) {
        answer(false, v);
    }

    /**
     * No argument comes with a completed transfer, so value stays null; only ok tells success.
     */
    @Override
    public void onTransferComplete() {
        answer(true, null);
    }

    @Override
    public void onTransferFailed(NetworkException v) {
        answer(false, v);
    }

    @Override
    public void onRecallComplete() {
        answer(true, null);
    }

    @Override
    public void onRecallFailed(NetworkException v) {
        answer(false, v);
    }

    @Override
    public void onEventsReceived(List<Order> v) {
        answer(true, v);
    }

    @Override
    public void onEventsReceivedFailure(OrderResponse v) {
        answer(false, v);
    }

    @Override
    public void onPaymentMethodsReceivedSucess(List<SettlementMethod> v) {
        answer(true, v);
    }

    @Override
    public void onPaymentMethodsReceivedFailure(BaseResonseModel v) {
        answer(false, v);
    }

    @Override
    public void onAddCrediCardSuccess(BaseResonseModel v) {
        answer(true, v);
    }

    @Override
    public void onAddCrediCardFailed(BaseResonseModel v) {
        answer(false, v);
    }

    @Override
    public void onTicketSellerFeesDetailsReceived(SellerFeesResponse v) {
        answer(true, v);
    }

    @Override
    public void onTicketSellerFeesDetailsFailed(SellerFeesResponse v) {
        answer(false, v);
    }

    @Override
    public void onConfirmListingSuccess(OfferListings v) {
        answer(true, v);
    }

    @Override
    public void onConfirmListingFailed(OfferListings v) {
        answer(false, v);
    }

    @Override
    public void onListingRetractSuccess(OfferListings v) {
        answer(true, v);
    }

    @Override
    public void onListingRetractFailed(OfferListings v) {
        answer(false, v);
    }

    @Override
    public void onRetrieveOfferListingSuccess(List<Offer> v) {
        answer(true, v);
    }

    @Override
    public void onRetrieveOfferListingFailed(EventConfigs v) {
        answer(false, v);
    }

    @Override
    public void onQuantityOfferListingSuccess(List<OfferList> v) {
        answer(true, v);
    }

    @Override
    public void onQuantityOfferListingFailed(OfferListings v) {
        answer(false, v);
    }

    @Override
    public void onEventMapURLReceived(String v) {
        answer(true, v);
    }

    /**
     * This failure carries no argument, so ok is false and value is null.
     */
    @Override
    public void onEventMapURLReceivedFailure() {
        answer(false, null);
    }

    @Override
    public void onTicketsForListingReceived(OfferList v) {
        answer(true, v);
    }

    @Override
    public void onTicketsForListingFailure(BaseResonseModel v) {
        answer(false, v);
    }

    @Override
    public void onBuyerFeesReceivedSuccess(BuyerFeeResponse v) {
        answer(true, v);
    }

    @Override
    public void onBuyerFeesReceivedFailed(BuyerFeeResponse v) {
        answer(false, v);
    }

    @Override
    public void onBuyOfferSuccess(BaseResonseModel v) {
        answer(true, v);
    }

    @Override
    public void onBuyOfferFailed(BaseResonseModel v) {
        answer(false, v);
    }
}
