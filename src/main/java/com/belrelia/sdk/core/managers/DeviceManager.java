/*
 * Shares one Device object for the process; its getters compute their values on each call.
 */
package com.belrelia.sdk.core.managers;

import com.belrelia.sdk.core.models.Device;

public class DeviceManager {

    private static final DeviceManager instance = new DeviceManager();

    private final Device currentDevice = new Device();

    public static DeviceManager getInstance() {
        return instance;
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }
}
