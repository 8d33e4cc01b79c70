package com.belrelia.sdk.core.models;

import com.belrelia.sdk.core.utils.DeviceUtils;

/** This device, as the ticketing API knows it. */
public class Device {

    public String getOs() {
        return "Android";
    }

    /**
     * Read from DeviceUtils on every call rather than stored.
     */
    public String getId() {
        return DeviceUtils.getDeviceId();
    }
}
