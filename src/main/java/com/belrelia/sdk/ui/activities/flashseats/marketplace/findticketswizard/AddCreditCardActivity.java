/*
 * Collects a new payment card and billing address during ticket purchase, submits it through
 * UserManager, then moves on to phone confirmation. onCreate reads the chosen offer from the
 * intent as JSON and fills the event-details and order-summary fragments. It also installs a
 * watcher that reformats the card number into dash-separated groups and detects the card brand,
 * and it builds the date, country and state spinners. The watcher and the spinner listeners write
 * into the selected* fields, which validateFormData checks and getCreditCardModel copies into a
 * CreditCard when Next is tapped. On success the offer is forwarded to ConfirmPhoneNumberActivity;
 * on failure a toast shows the server's first error message or a default one.
 */
package com.belrelia.sdk.ui.activities.flashseats.marketplace.findticketswizard;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrelia.sdk.core.analytics.AnalyticsManager;
import com.belrelia.sdk.core.analytics.AnalyticsUtils;
import com.belrelia.sdk.core.enums.flashseats.CardType;
import com.belrelia.sdk.core.events.flashseats.OnAddCrediCardListener;
import com.belrelia.sdk.core.managers.flashseats.MarketPlaceManager;
import com.belrelia.sdk.core.managers.flashseats.UserManager;
import com.belrelia.sdk.core.models.flashseats.BaseResonseModel;
import com.belrelia.sdk.core.models.flashseats.Country;
import com.belrelia.sdk.core.models.flashseats.CreditCard;
import com.belrelia.sdk.core.models.flashseats.Event;
import com.belrelia.sdk.core.models.flashseats.FindTicketOptions;
import com.belrelia.sdk.core.models.flashseats.Offer;
import com.belrelia.sdk.core.models.flashseats.OfferList;
import com.belrelia.sdk.core.models.flashseats.State;
import com.belrelia.sdk.core.models.flashseats.User;
import com.belrelia.sdk.ui.R;
import com.belrelia.sdk.ui.activities.flashseats.FlashSeatsActivity;
import com.belrelia.sdk.ui.fragments.EventDetailsFragment;
import com.belrelia.sdk.ui.fragments.marketplace.PurchaseOrderSummaryFragment;
import com.belrelia.sdk.ui.listeners.PurchaseOrderSummayListener;
import com.belrelia.sdk.ui.utilities.DrawableUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on FlashSeatsActivity for the progress-bar helpers and the track page name, type and
 * on-load context data used below.
 */
public class AddCreditCardActivity extends FlashSeatsActivity {

    private Button btnNext;
    private EditText txtNameOnTheCard,txtAddressLineOne,txtAddressLineTwo, txtCity,txtZipCode;
    private TextView txtTopBanner;
    private ImageView btnAE,btnVI,btnMC,btnDI;
    private EditText txtCardNumber;
    private Spinner monthSpinner, yearSpinner,countrySpinner,stateSpinner;


    /**
     * Month number 1 to 12, or 0 while the spinner shows its placeholder; it equals the spinner
     * index because the placeholder sits at index 0.
     */
    private int selectedMonth = 0;
    /**
     * Four-digit year parsed from the year spinner, or 0 while its placeholder is selected.
     */
    private int selectedYear = 0;
    /**
     * Id of the chosen state, or 0 for the placeholder row or before any state callback.
     */
    private long selectedState = 0;
    /**
     * Stays 0 until the country spinner reports a selection, and validation rejects 0.
     */
    private long selectedCountry = 0;
    /**
     * Set by updateCCType from the typed digits and sent with the card; None when no brand pattern
     * matches.
     */
    private CardType selectedCardType = CardType.None;
    /**
     * Deserialized from the launching intent and forwarded unchanged to the next screen.
     */
    private Offer offer;
    private OfferList offerListing;



@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_credit_card);

    Gson gson = new Gson();
    // The offer must arrive as JSON under "selectedOffer": it is dereferenced right below and
    // again in prepareForTracking.
    offer = gson.fromJson(this.getIntent().getStringExtra("selectedOffer"), Offer.class);
    // The order summary shows the listing held by the FindTicketOptions singleton, not anything
    // read from the intent.
    offerListing = FindTicketOptions.getInstance().getSelectedOfferList();

    Event event = offer.getEvent();
    EventDetailsFragment eventDetailsFragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.event_details_fragment);
    if (eventDetailsFragment != null) {
        eventDetailsFragment.setEventData(event.getName(), event.getVenueName(),
                event.getLocalStartDateTime(), event.getTimeZoneAbbr(), false);
    }

    // Blocks interaction until the summary fragment reports back; the callback hides the bar
    // whether or not it succeeded.
    showProgressBarWithOutUserInteraction(R.id.progress_bar);
    PurchaseOrderSummaryFragment purchaseOrderSummaryFragment = (PurchaseOrderSummaryFragment) this.getSupportFragmentManager().findFragmentById(R.id.orderSummaryFragment);

    if (purchaseOrderSummaryFragment != null) {
        purchaseOrderSummaryFragment.setOrderDetails(offerListing, new PurchaseOrderSummayListener() {
            @Override
            public void onResult(boolean success) {
                hideProgressBarWithInteraction(R.id.progress_bar);
            }
        });
    }

    txtTopBanner = (TextView)this.findViewById(R.id.txtTopBanner);
    if(txtTopBanner != null) {
        User user = UserManager.getInstance().getUser();
        // The txt_hi format string receives the signed-in user's first name.
        txtTopBanner.setText(String.format(this.getString(R.string.txt_hi), user.getFirstName()));
    }

    btnAE = (ImageView)this.findViewById(R.id.btnAE);
    btnVI = (ImageView)this.findViewById(R.id.btnVI);
    btnMC = (ImageView)this.findViewById(R.id.btnMC);
    btnDI = (ImageView)this.findViewById(R.id.btnDI);

    txtCardNumber = (EditText)this.findViewById(R.id.txtCardNumber);
    txtCardNumber.addTextChangedListener(new TextWatcher() {

        private static final char DIVIDER = '-';
        private static final int TOTAL_DIGITS = 16;
        // Comment on the line below.
        private static final int TOTAL_SYMBOLS = 19; // size of pattern 0000-0000-0000-0000
        private static final int DIVIDER_MODULO = 5; // means divider position is every 5th symbol beginning with 1
        // Number of digits per group before a dash is inserted when the string is rebuilt.
        private static final int DIVIDER_POSITION = 4;

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }


        @Override
        public void afterTextChanged(Editable s) {

            // Only malformed text is rebuilt. For example, typing a fifth digit gives "12345",
            // which fails because index 4 must be a dash, so it becomes "1234-5".
            if (!isInputCorrect(s, TOTAL_SYMBOLS, DIVIDER_MODULO, DIVIDER)) {
                // Replacing the text fires afterTextChanged again. The rebuilt string passes
                // isInputCorrect, so the second pass leaves it alone and the recursion stops.
                s.replace(0, s.length(), buildCorrecntString(getDigitArray(s, TOTAL_DIGITS), DIVIDER_POSITION, DIVIDER));
            }

            // Brand detection sees only the digits, so the dashes never affect the patterns.
            updateCCType(s.toString().replace("-",""));
        }

        // Indices 4, 9 and 14 must be dashes and every other index a digit, with at most 19
        // characters. A shorter prefix such as "1234-56" is therefore correct as typed.
        private boolean isInputCorrect(Editable s, int totalSymbols, int dividerModulo, char divider) {
            boolean isCorrect = s.length() <= totalSymbols; // check size of entered string
            for (int i = 0; i < s.length(); i++) { // check that every element is right
                if (i > 0 && (i + 1) % dividerModulo == 0) {
                    isCorrect &= divider == s.charAt(i);
                } else {
                    isCorrect &= Character.isDigit(s.charAt(i));
                }
            }
            return isCorrect;
        }

        // Walks the digit array and appends a dash after every fourth digit. For example, the
        // digits 1 to 6 give "1234-56".
        private String buildCorrecntString(char[] digits, int dividerPosition, char divider) {
            final StringBuilder formatted = new StringBuilder();

            for (int i = 0; i < digits.length; i++) {
                // Unfilled slots of the array hold the char value 0 and are skipped, so fewer than
                // 16 digits produce a shorter string.
                if (digits[i] != 0) {
                    formatted.append(digits[i]);
                    // The check i < length - 1 keeps a dash from being added after the sixteenth
                    // digit.
                    if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % dividerPosition) == 0)) {
                        formatted.append(divider);
                    }
                }
            }

            return formatted.toString();
        }

        // Non-digit characters are dropped, and copying stops once size digits are collected, so a
        // seventeenth digit is discarded.
        private char[] getDigitArray(final Editable s, final int size) {
            char[] digits = new char[size];
            int index = 0;
            for (int i = 0; i < s.length() && index < size; i++) {
                char current = s.charAt(i);
                if (Character.isDigit(current)) {
                    digits[index] = current;
                    index++;
                }
            }
            return digits;
        }
    });

    this.setUpFormUI();

    this.prepareForTracking();
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_fsmy_events, menu);
    return true;
}


/**
     * Setup the UI
     */
    private void setUpFormUI() {
        // The country spinner setup also builds the state spinner for the first country, so the
        // state list is ready before any selection callback.
        this.setUpDateSpinners();
        this.setUpCountrySpinner();
        txtNameOnTheCard =(EditText) this.findViewById(R.id.txtNameOnTheCard);
        txtAddressLineOne =(EditText) this.findViewById(R.id.txtAddressLineOne);
        txtAddressLineTwo =(EditText) this.findViewById(R.id.txtAddressLineTwo);
        txtCity = (EditText) this.findViewById(R.id.txtCity);
        txtZipCode =(EditText) this.findViewById(R.id.txtZipCode);

        btnNext = (Button) this.findViewById(R.id.btnNext);
        if(btnNext != null) {
            btnNext.setOnClickListener(btnNextListener);
        }
    }

    /**
     * Setup the Date spinner
     */
    private void setUpDateSpinners() {

        this.monthSpinner = (Spinner) this.findViewById(R.id.spinnerMonth);
        if(monthSpinner != null) {

            List<String> monthDates = new ArrayList<String>();
            // Placeholder first, so months 1 to 12 land on spinner indices 1 to 12.
            monthDates.add(getString(R.string.entry_month));

            for(int i=1;i<13;i++){
                monthDates.add(String.format("%d", i));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, monthDates);

            // attaching data adapter to spinner
            monthSpinner.setAdapter(adapter);
            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                         // The index is stored directly as the month number; the placeholder
                         // yields 0, which validation rejects.
                         selectedMonth = i;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        this.yearSpinner = (Spinner) this.findViewById(R.id.spinnerYear);
        if(yearSpinner != null) {

            List<String> yearDates = new ArrayList<String>();
            yearDates.add(getString(R.string.entry_year));

            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);

            // Offers the current year and the next ten, eleven entries after the placeholder.
            int yearsAhead = 10;

            for(int i=currentYear;i<=(currentYear+yearsAhead);i++){
                yearDates.add(String.format("%d", i));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, yearDates);

            yearSpinner.setAdapter(adapter);
            yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // The placeholder maps to 0, which validation treats as no year chosen.
                    if(i == 0){
                        selectedYear = i;
                    }else {
                        // Entry i is looked up in the same list the adapter shows, so the index
                        // lines up with the displayed year.
                        String selectedYearString = yearDates.get(i);
                        int selectedYearInt = Integer.parseInt(selectedYearString);
                        selectedYear = selectedYearInt;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

        }
    }

    private void setUpCountrySpinner() {

        this.countrySpinner = (Spinner) this.findViewById(R.id.county);
        if(countrySpinner != null) {

            // This list has no placeholder row, so spinner index i maps directly to
            // countries.get(i).
            final List<Country> countries = MarketPlaceManager.getInstance().getCountries();
            final List<String> countryNames = new ArrayList<String>();
            for (Country country : countries) {
                countryNames.add(country.name);
            }

            // Pre-fills the states for the first country, the one the spinner shows initially; an
            // empty country list leaves the state spinner unbuilt here.
            if (countries.size() > 0) {
                Country country = countries.get(0);
                setUpStateSpinner(country.countryId);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, countryNames);

            countrySpinner.setAdapter(adapter);
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Rebuilds the state list for the new country before recording its id.
                    Country country = countries.get(i);
                    setUpStateSpinner(country.countryId);
                    selectedCountry = country.countryId;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }

    /**
     * Each call replaces the state adapter and listener so the list and the index mapping match
     * the given country. Row 0 is a placeholder.
     */
    private void setUpStateSpinner(long countryId) {

        this.stateSpinner = (Spinner) this.findViewById(R.id.stateOrProvince);
        if(stateSpinner != null) {


            final List<State> states = MarketPlaceManager.getInstance().getStates(countryId);
            final List<String> stateNames = new ArrayList<String>();
            stateNames.add(getString(R.string.entry_stateorprovince));

            for (State state : states) {
                stateNames.add(state.name);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, stateNames);

            stateSpinner.setAdapter(adapter);
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i == 0) {
                        selectedState = 0;
                    } else {
                        // Subtracts one for the placeholder row. For example, index 1 picks the
                        // first state in the list.
                        State state = states.get(i - 1);
                        selectedState = state.stateId;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }


    /**
     * Validate and execute button pressed
     */
    final View.OnClickListener btnNextListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Validation flags every invalid field before returning, so the user sees all problems
            // at once.
            if (!validateFormData()) {
                return;
            }


            // Blocks the form while addCreditCard runs; both callbacks hide the bar again.
            showProgressBarWithOutUserInteraction(R.id.progress_bar);
            CreditCard creditCard = getCreditCardModel();
            UserManager.getInstance().addCreditCard(creditCard, new OnAddCrediCardListener() {
                @Override
                public void onAddCrediCardSuccess(BaseResonseModel response) {
                    hideProgressBarWithInteraction(R.id.progress_bar);
                    showNextActivity();
                }

                @Override
                public void onAddCrediCardFailed(BaseResonseModel response) {
                    hideProgressBarWithInteraction(R.id.progress_bar);
                    String errorMessage = getString(R.string.error_adding_credit_card);
                    // The server's first error message replaces the generic text only when the
                    // response carries at least one message.
                    if (response != null && response.errorMessages.length > 0) {
                        errorMessage = response.errorMessages[0];
                    }
                    Toast toast = Toast.makeText(AddCreditCardActivity.this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            });

            // The card brand is tracked on every submit that passes validation, whatever the
            // outcome of addCreditCard.
            trackCCData();
        }
    };

    /**
     * Validate form data
     */
    private boolean validateFormData() {
        // The checks do not short-circuit, so every empty field and missing selection gets its own
        // error marker.
        boolean isFormValid = true;
        if(txtCardNumber == null || txtCardNumber.getText().length() == 0){
            txtCardNumber.setError(getString(R.string.error_empty_field));
            isFormValid = false;
        }
        if(txtNameOnTheCard == null || txtNameOnTheCard.getText().length() == 0 ){
            txtNameOnTheCard.setError(getString(R.string.error_empty_field));
            isFormValid = false;
        }
        if(txtAddressLineOne == null || txtAddressLineOne.getText().length() == 0){
            txtAddressLineOne.setError(getString(R.string.error_empty_field));
            isFormValid = false;
        }
        if(txtCity == null || txtCity.getText().length() == 0){
            txtCity.setError(getString(R.string.error_empty_field));
            isFormValid = false;
        }
        if(txtZipCode == null || txtZipCode.getText().length() == 0){
            txtZipCode.setError(getString(R.string.error_empty_field));
            isFormValid = false;
        }
        // The state is required only when the layout has a state spinner with states to pick.
        if(this.stateSpinner != null && stateSpinner.getCount() > 1 && selectedState == 0){
            showSpinnerSelectionError(stateSpinner);
            isFormValid = false;
        }
        // The country spinner has no placeholder, so this fails only while no selection callback
        // has set an id yet.
        if(selectedCountry == 0){
            showSpinnerSelectionError(countrySpinner);
            isFormValid = false;
        }

        if(selectedMonth == 0){
            showSpinnerSelectionError(monthSpinner);
            isFormValid = false;
        }
        if(selectedYear == 0){
            showSpinnerSelectionError(yearSpinner);
            isFormValid = false;
        }

        return isFormValid;
    }

    /**
     * Sets an error with an empty message on the spinner's currently shown item view; nothing
     * happens if no view is shown.
     */
    private void showSpinnerSelectionError(Spinner spinner){
        TextView errorText = (TextView)spinner.getSelectedView();
        if(errorText != null) errorText.setError("");
    }

    /**
     * Update the card type selection
     */
    private void updateCCType(String cardNumber){

        // The patterns are checked in order and the first match wins. Each needs a brand prefix
        // plus a minimum digit count, so "4123456" matches Visa while "41234" matches nothing yet.
        ArrayList<String> regex = new ArrayList<String>();
        regex.add("^3[47][0-9]{5,}$"); // AE
        regex.add("^4[0-9]{6,}$"); // VI

        regex.add("^5[1-5][0-9]{5,}$"); // MC

        regex.add("^6(?:011|5[0-9]{2})[0-9]{3,}$"); // Discover

        // After each failed pattern the brand is reset to None and all icons are unselected. A
        // later match returns early, so None sticks only when no pattern matched.
        for(int i=0;i<regex.size();i++){

            String regStr = regex.get(i);

            if(cardNumber.matches(regStr)){

                switch (i){
                    case 0:{
                        selectedCardType = CardType.Amex;
                        this.applyCCBtnBackground(btnAE, R.drawable.ic_ae_selected);
                        this.applyCCBtnBackground(btnVI, R.drawable.ic_vi_unselected);
                        this.applyCCBtnBackground(btnMC, R.drawable.ic_mc_unselected);
                        this.applyCCBtnBackground(btnDI, R.drawable.ic_di_unselected);

                        return;
                    }
                    case 1:
                        selectedCardType = CardType.Visa;
                        this.applyCCBtnBackground(btnAE, R.drawable.ic_ae_unselected);
                        this.applyCCBtnBackground(btnVI, R.drawable.ic_vi_selected);
                        this.applyCCBtnBackground(btnMC, R.drawable.ic_mc_unselected);
                        this.applyCCBtnBackground(btnDI, R.drawable.ic_di_unselected);

                        return;
                    case 2:
                        selectedCardType = CardType.MasterCard;
                        this.applyCCBtnBackground(btnAE, R.drawable.ic_ae_unselected);
                        this.applyCCBtnBackground(btnVI, R.drawable.ic_vi_unselected);
                        this.applyCCBtnBackground(btnMC, R.drawable.ic_mc_selected);
                        this.applyCCBtnBackground(btnDI, R.drawable.ic_di_unselected);

                        return;
                    case 3:
                        selectedCardType = CardType.Discover;
                        this.applyCCBtnBackground(btnAE, R.drawable.ic_ae_unselected);
                        this.applyCCBtnBackground(btnVI, R.drawable.ic_vi_unselected);
                        this.applyCCBtnBackground(btnMC, R.drawable.ic_mc_unselected);
                        this.applyCCBtnBackground(btnDI, R.drawable.ic_di_selected);

                        return;
                    default:
                        break;
                }
            }
            // reset
            selectedCardType = CardType.None;
            this.applyCCBtnBackground(btnAE, R.drawable.ic_ae_unselected);
            this.applyCCBtnBackground(btnVI, R.drawable.ic_vi_unselected);
            this.applyCCBtnBackground(btnMC, R.drawable.ic_mc_unselected);
            this.applyCCBtnBackground(btnDI, R.drawable.ic_di_unselected);
        }

    }

    /*
     * Update the button background
     */
    @SuppressWarnings("ResourceType")
	private void applyCCBtnBackground(ImageView btn, int resId){
        // API 16 and later use setBackground; older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackground(DrawableUtils.getDrawable(getResources(), resId));
        } else {
            btn.setBackgroundDrawable(getResources().getDrawable(resId));
        }

    }

    private CreditCard getCreditCardModel() {

        CreditCard ccm = new CreditCard();
        ccm.setFullName(txtNameOnTheCard.getText().toString());
        ccm.setCardType(selectedCardType);

        // The watcher keeps at most 16 digits plus dashes, so once the dashes are stripped the
        // value fits in a long.
        String numberStr = txtCardNumber.getText().toString().replace("-", "");
        Long number = Long.parseLong(numberStr);

        ccm.setCardNumber(number);
        // Month and year come from the spinner-backed fields, which validation has already
        // required to be non-zero.
        ccm.setExpMonth(selectedMonth);
        ccm.setExpYear(selectedYear);

        ccm.setAddressLineOne(txtAddressLineOne.getText().toString());
        ccm.setAddressLineTwo(txtAddressLineTwo.getText().toString());

        ccm.setCity(txtCity.getText().toString());
        // 0 here means no state was picked, which validation allows only when the state spinner
        // has no states beyond its placeholder.
        ccm.setStateId(selectedState);
        ccm.setCountryId(selectedCountry);
        ccm.setZipCode(txtZipCode.getText().toString());

        return ccm;
    }


    private void showNextActivity() {
        

        User user = MarketPlaceManager.getInstance().getUser();
        // Marks the user's phone as unverified before opening the phone-confirmation screen.
        user.setPhoneVerified(false);

        Intent i = new Intent(this, ConfirmPhoneNumberActivity.class);

        Gson gson = new Gson();
        // Forwards the offer as JSON under the same key this screen reads it from.
        i.putExtra("selectedOffer", gson.toJson(offer));

        // Keeps the confirmation screen out of the back stack once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        this.startActivity(i);
    }

    private void trackCCData() {
        String trackValue = "";
        // CardType.None matches no case and leaves the tracked value as an empty string.
        switch (selectedCardType) {
            case Visa:
                trackValue = "visa";
                break;
            case MasterCard:
                trackValue = "mastercard";
                break;
            case Amex:
                trackValue = "amex";
                break;
            case Discover:
                trackValue = "discover";
                break;
        }
        Map<String, String> trackingContextData = new HashMap();
        trackingContextData.put("eVar83", trackValue);
        // Sent with the current track page name, which prepareForTracking set in onCreate.
        AnalyticsManager.getInstance().trackPageView(this.getTrackPageName(), trackingContextData);
    }

    private void prepareForTracking() {
        this.setTrackPageName("fs payment method");
        this.setTrackPageType("fs purchase flow");

        // add context data for the event
        Map<String,String> contextData = AnalyticsUtils.contextDataForEvent(offer.getEvent());
        this.getTrackContextDataOnLoad().putAll(contextData);
        this.getTrackContextDataOnLoad().put("events", "event151");
    }
}
