/*
 * Holds the deserialized reply to the application info request: a status code and an array of app
 * settings such as the caching and listening flags.
 */
package com.garmevel.sdk.internal.models;

public class ApplicationResponse {
    public Meta meta = new Meta();
    public Data data = new Data();

    public static class Meta {
        public int statusCode;
    }

    public static class Data {
        public Apps[] apps;

        public static class Apps{
            public String id;
            public String name;
            public boolean cacheOnWifiOnly;
            public boolean smartListeningEnabled;
            public int cacheRefreshRate;
        }
    }
}
