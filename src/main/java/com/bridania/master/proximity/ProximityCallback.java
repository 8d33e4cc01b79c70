package com.bridania.master.proximity;

/**
 * Told by the beacon, geofence and tone managers when a rule's region is entered or left.
 */
public interface ProximityCallback {

    void triggerRule(String ruleId, boolean entered, int rssi);
}
