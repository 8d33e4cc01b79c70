package com.belrelia.sdk.core;

import android.app.Application;

import com.belrelia.sdk.core.enums.ApiEnvironment;
import com.belrelia.sdk.core.enums.TargetAPIType;
import com.belrelia.sdk.core.events.flashseats.OnEventsReceivedListener;
import com.belrelia.sdk.core.events.flashseats.OnLoginListener;
import com.belrelia.sdk.core.http.HttpUtils;
import com.belrelia.sdk.core.managers.flashseats.UserManager;
import com.belrelia.sdk.core.models.flashseats.LoginResponse;
import com.belrelia.sdk.core.models.flashseats.OrderResponse;
import com.belrelia.sdk.core.models.flashseats.User;

/**
 * Example of an app that uses the ticketing SDK: it configures Settings and the API hosts, installs
 * the SDK with setContext, then signs a member in and asks for the member's tickets.
 */
public final class TicketingExample {

    private TicketingExample() {
    }

    /** Run once at the app's start; baseUrl is the ticketing API's address, such as https://host:port. */
    public static void setUp(Application application, String baseUrl) {
        Settings settings = Settings.getInstance();
        settings.setApiEnvironment(ApiEnvironment.PRODUCTION);
        settings.setFlashSeatsCredentials("nycc-example", "example-secret");
        settings.setShortClientId("nycc");
        for (TargetAPIType api : new TargetAPIType[]{TargetAPIType.TargetAPITypeVeritix,
                TargetAPIType.TargetAPITypeFlashSeats, TargetAPIType.TargetAPITypeReporting}) {
            HttpUtils.setHost(ApiEnvironment.PRODUCTION, api, baseUrl + "/");
        }
        settings.setContext(application);
    }

    /** Signs in, then hands on the member's orders: available, sent, received and listed tickets. */
    public static void showMyTickets(String email, String password, final OnEventsReceivedListener shown) {
        UserManager.getInstance().login(email, password, false, new OnLoginListener() {
            @Override
            public void onLoginSuccess(User user) {
                UserManager.getInstance().getUserEvents(shown);
            }

            @Override
            public void onLoginFailure(LoginResponse response) {
                OrderResponse failure = new OrderResponse();
                failure.errorCode = response.errorCode;
                failure.errorMessages = response.errorMessages;
                shown.onEventsReceivedFailure(failure);
            }
        });
    }
}
