/*
 * Kinds of proximity region, each carrying a fixed integer code.
 */
package com.belrelia.sdk.core.enums.proximity;

public enum RegionType {
	Beacon(1),
	Geofence(2);
	
	private int val;
	
	RegionType(int val)
	{
		this.val = val;
	}
	
	public final int getVal() { return val; }
}
