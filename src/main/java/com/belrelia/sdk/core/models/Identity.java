/*
 * Holds an app identity as an app id, device name, operating system and type string;
 * AXSIdentityManager.getIdentity returns null rather than one.
 */
package com.belrelia.sdk.core.models;

public class Identity {

    private String axsAppId;
    private String deviceName;
    private String operatingSystem;
    private String type;

    public String getAxsAppId() {
        return axsAppId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getType() {
        return type;
    }
}
