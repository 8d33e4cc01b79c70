/*
 * Holds the deserialized rules reply: a status code and an array of rules, each with a name, a
 * type, start and end text, and a time zone.
 */
package com.garmevel.sdk.internal.models;

public class RulesResponse {
    public Meta meta = new Meta();
    public Data data = new Data();

    public static class Meta{
        public int statusCode;
    }
    public static class Data{
        public Rules[] rules;

        public static class Rules{
            public String object;
            public String id;
            public String name;
            public String start;
            public String end;
            public String timeZone;
            public String type;
        }
    }
}
