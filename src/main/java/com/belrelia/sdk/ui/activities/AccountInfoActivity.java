/*
 * Fills the name and email views from the UserPreference singleton when the screen is created.
 */
package com.belrelia.sdk.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belrelia.sdk.core.models.UserPreference;
import com.belrelia.sdk.ui.R;

/** The signed-in account: name and email. */
public class AccountInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_row);
        // Read once in onCreate, so later changes to the account are not shown until the activity
        // is created again.
        UserPreference account = UserPreference.getInstance();
        ((TextView) findViewById(R.id.account_name)).setText(account.getFirstName() + " " + account.getLastName());
        ((TextView) findViewById(R.id.account_email)).setText(account.getEmail());
    }
}
