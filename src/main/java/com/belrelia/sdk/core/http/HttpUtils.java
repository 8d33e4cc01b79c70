package com.belrelia.sdk.core.http;

import com.belrelia.sdk.core.enums.ApiEnvironment;
import com.belrelia.sdk.core.enums.TargetAPIType;

import java.util.HashMap;
import java.util.Map;

/**
 * The base URL of each API in each environment: scheme, authority and a closing "/", such as
 * "https://api.example.com/". None is set by default; the app sets them before Settings.setContext.
 */
public final class HttpUtils {

    /**
     * Keys join the environment and type with "/", so QA with a type gives "QA/" plus that type's
     * toString().
     */
    private static final Map<String, String> HOSTS = new HashMap<>();

    private HttpUtils() {
    }

    public static String getHost(ApiEnvironment environment, TargetAPIType type) {
        // Returns null for any pair that was never set.
        return HOSTS.get(environment + "/" + type);
    }

    public static void setHost(ApiEnvironment environment, TargetAPIType type, String baseUrl) {
        // Setting the same pair again replaces the earlier URL.
        HOSTS.put(environment + "/" + type, baseUrl);
    }
}
