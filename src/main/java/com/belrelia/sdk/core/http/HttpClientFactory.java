/*
 * Builds a new DefaultHttpClient for the given host on every call, with nothing cached or shared.
 */
package com.belrelia.sdk.core.http;

public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    public static HttpClient create(String host) {
        return new DefaultHttpClient(host);
    }
}
