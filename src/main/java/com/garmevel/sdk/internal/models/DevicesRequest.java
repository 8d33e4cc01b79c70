/*
 * Body of the device update request, carrying the user id, advertising id and microphone flag.
 */
package com.garmevel.sdk.internal.models;

public class DevicesRequest {
    public String type;
    public String userId;
    public String advertisingId;
    public boolean microphone_access;
}
