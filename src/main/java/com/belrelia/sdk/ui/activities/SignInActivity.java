/*
 * Sign-in screen: the button passes the typed email and password to UserManager.login and waits
 * for its listener. On success it may refresh a linked-accounts list held in a static handler,
 * then closes; on failure it shows a toast and stays open.
 */
package com.belrelia.sdk.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belrelia.sdk.core.events.flashseats.OnLoginListener;
import com.belrelia.sdk.core.managers.flashseats.UserManager;
import com.belrelia.sdk.core.models.flashseats.LoginResponse;
import com.belrelia.sdk.core.models.flashseats.User;
import com.belrelia.sdk.ui.R;
import com.belrelia.sdk.ui.interfaces.LinkedAccountHandler;

/**
 * Signs a member in with email and password. Opened from the linked accounts with
 * "isSettingsFlow", it refreshes that list once signed in and goes back to it.
 */
public class SignInActivity extends AppCompatActivity {

    /**
     * Static, so one handler is shared by every instance and must be set before sign-in succeeds
     * for the refresh to happen.
     */
    private static LinkedAccountHandler linkedAccountHandler;

    public static void setLinkedAccountHandler(LinkedAccountHandler handler) {
        linkedAccountHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.belrelia_sign_in);
        final EditText email = (EditText) findViewById(R.id.belrelia_email);
        final EditText password = (EditText) findViewById(R.id.belrelia_password);
        findViewById(R.id.belrelia_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at tap time, so text edited after creation is used.
                UserManager.getInstance().login(email.getText().toString(), password.getText().toString(), false, new OnLoginListener() {
                    @Override
                    public void onLoginSuccess(User user) {
                        // Refresh happens only when both the settings flag is set and a handler
                        // exists; otherwise the screen just closes.
                        if (getIntent().getBooleanExtra("isSettingsFlow", false) && linkedAccountHandler != null) {
                            linkedAccountHandler.refreshListData();
                        }
                        finish();
                    }

                    @Override
                    public void onLoginFailure(LoginResponse response) {
                        // Shows only the first error message and keeps the screen open so the
                        // member can retry.
                        Toast.makeText(SignInActivity.this, response.errorMessages[0], Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
