package com.belrelia.sdk.core;

import android.app.Application;

import com.belrelia.sdk.core.managers.flashseats.UserManager;
import com.belrelia.sdk.core.models.flashseats.User;
import com.bridania.master.StandIn;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the SDK as the example sets it up, against the ticketing stand-in and its test data
 * (ticketing/data.json). The SDK is a library: a plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class TicketingTest {

    /**
     * Every test member signs in with this one password.
     */
    protected static final String PASSWORD = "seat-2031";

    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void setUpSdk() throws Exception {
        // Kept for @After, because the SDK's setContext installs its own handler and tests replace
        // the default too.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        File data = new File(StandIn.DATA, "ticketing/data.json");
        // Creates the directory the copy needs; REPLACE_EXISTING lets each test start from the
        // packaged data.
        data.getParentFile().mkdirs();
        try (InputStream in = TicketingTest.class.getResourceAsStream("/ticketing/data.json")) {
            Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        TicketingExample.setUp(RuntimeEnvironment.getApplication(), StandIn.https());
        // The SDK's managers outlive a test: each test starts signed out.
        UserManager.getInstance().clearUserData();
    }

    @After
    public void finishCalls() {
        // Lets the requests a test started finish before the next test sets up.
        Answer.drain();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    protected static User login(String email) {
        Answer answer = new Answer();
        UserManager.getInstance().login(email, PASSWORD, false, answer);
        return answer.await();
    }

    /** The bodies the stand-in was sent at a path. */
    protected static String posted(String path) throws Exception {
        try (Scanner in = new Scanner(new URL(StandIn.https() + "/standin/posted?path=" + path).openStream(), "UTF-8")) {
            // \\A matches only at the start, so next() returns the whole body as one token.
            return in.useDelimiter("\\A").next();
        }
    }
}
