/*
 * Presence states for a region, each with a fixed integer code.
 */
package com.belrelia.sdk.core.enums.proximity;

public enum RegionState {
	Unknown(0), 
	In(1),
	Out(2);
	
	private int val;
	
	RegionState(int val)
	{
		this.val = val;
	}
	
	public final int getVal() {return val;}
	
}
