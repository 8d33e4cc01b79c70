/*
 * Wizard step that reads the offer from the "selectedOffer" extra, which holds Gson JSON, and
 * shows its event's name.
 */
package com.belrelia.sdk.ui.activities.flashseats.marketplace.findticketswizard;

import android.os.Bundle;
import android.widget.TextView;

import com.belrelia.sdk.core.models.flashseats.Offer;
import com.belrelia.sdk.ui.R;
import com.belrelia.sdk.ui.activities.flashseats.FlashSeatsActivity;
import com.google.gson.Gson;

/** The wizard's step after the card: names the event of the offer being bought. */
public class ConfirmPhoneNumberActivity extends FlashSeatsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.belrelia_confirm_phone_number);
        // The offer travels as a JSON string, so this rebuilds a separate Offer object from it
        // with Gson.
        Offer offer = new Gson().fromJson(getIntent().getStringExtra("selectedOffer"), Offer.class);
        ((TextView) findViewById(R.id.belrelia_event_name)).setText(offer.getEvent().getName());
    }
}
