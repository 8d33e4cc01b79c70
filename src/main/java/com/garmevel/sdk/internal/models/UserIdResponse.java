/*
 * Holds the reply to the device update; meta, with its status code, is the only field the class
 * holds.
 */
package com.garmevel.sdk.internal.models;

public class UserIdResponse {
    public Meta meta;

    public class Meta{
        public int statusCode;
    }

    public class Data{
        Device[] devices;
    }

    public class Device{
        public String object;
        public String installId;
        public String userId;
        public String advertisingId;
        public String type;
    }

}
