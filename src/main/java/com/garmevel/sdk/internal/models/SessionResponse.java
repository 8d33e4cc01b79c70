/*
 * Holds the reply to session creation; sessionId reads the id of the first session in it.
 */
package com.garmevel.sdk.internal.models;

public class SessionResponse {
    public Meta meta = new Meta();
    public Data data = new Data();

    public static class Meta{
        public int statusCode;
    }
    public static class Data{
        public Sessions[] sessions = new Sessions[1];

        public static class Sessions{
            public String session;
            public String id;
            public String installId;
            public String accountStatus;
            public String startDate;
            public Config config = new Config();

            public static class Config{
                public String object;
            }
        }
    }

    /**
     * Needs data.sessions to have a non-null first element. The default one-slot array starts out
     * holding null, so this call throws unless deserialization has filled that slot.
     */
    public String sessionId(){
        return data.sessions[0].id;
    }
}
