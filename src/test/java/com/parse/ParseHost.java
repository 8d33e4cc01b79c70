package com.parse;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The test host's hand on Parse. Parse keeps its first start for the whole process, and under
 * Robolectric the first test's application (MyApplication) starts it before any test can point
 * the backend setting at the stand-in. The host hands a test's setting to the running Parse.
 */
public final class ParseHost {

    private ParseHost() {
    }

    /**
     * Swaps the static server that the running Parse uses; a malformed address throws before it is
     * replaced.
     */
    public static void pointAt(String server) throws MalformedURLException {
        ParseRESTCommand.server = new URL(server);
    }
}
