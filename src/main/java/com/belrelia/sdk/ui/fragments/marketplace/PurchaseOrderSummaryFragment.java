/*
 * Order summary fragment. setOrderDetails fills quantity and unit price from the listing at once,
 * then asks MarketPlaceManager for buyer fees and fills the total only when the reply succeeds.
 * The caller's listener learns the outcome through a boolean.
 */
package com.belrelia.sdk.ui.fragments.marketplace;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrelia.sdk.core.events.flashseats.OnBuyerFeesReceivedListener;
import com.belrelia.sdk.core.managers.flashseats.MarketPlaceManager;
import com.belrelia.sdk.core.models.flashseats.BuyerFeeResponse;
import com.belrelia.sdk.core.models.flashseats.OfferList;
import com.belrelia.sdk.ui.R;
import com.belrelia.sdk.ui.listeners.PurchaseOrderSummayListener;

/** The order being bought: quantity and price of the listing, and the total with the buyer's fees. */
public class PurchaseOrderSummaryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.belrelia_order_summary, container, false);
    }

    /** Shows the listing and asks for its total; the listener hears whether the total came. */
    public void setOrderDetails(OfferList offerList, final PurchaseOrderSummayListener listener) {
        // Precondition: the view must already exist, so this must run after onCreateView; it is
        // not checked.
        View view = getView();
        ((TextView) view.findViewById(R.id.belrelia_quantity)).setText(view.getResources().getString(R.string.belrelia_order_quantity, offerList.quantity));
        ((TextView) view.findViewById(R.id.belrelia_price)).setText(view.getResources().getString(R.string.belrelia_order_price, offerList.pricePerTicket));
        final TextView total = (TextView) view.findViewById(R.id.belrelia_total);
        // Asks for fees using the listing id and quantity; the reply comes through the callback,
        // so the total appears later.
        MarketPlaceManager.getInstance().getBuyerFeesDetails(offerList.offerListingId, offerList.quantity, new OnBuyerFeesReceivedListener() {
            @Override
            public void onBuyerFeesReceivedSuccess(BuyerFeeResponse response) {
                // The total text is set before the listener hears true, so a listener that reads
                // it sees the new value.
                total.setText(total.getResources().getString(R.string.belrelia_order_total, response.total));
                listener.onResult(true);
            }

            @Override
            public void onBuyerFeesReceivedFailed(BuyerFeeResponse response) {
                // On failure the total view keeps whatever it showed before, and only the listener
                // is told.
                listener.onResult(false);
            }
        });
    }
}
