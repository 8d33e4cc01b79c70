package com.belrelia.sdk.core.enums.proximity;

/**
 * Codes start at 1; there is no zero or unknown action.
 */
public enum RegionAction {

	Enter(1), // When the user enters a region
	Exit(2), // When the user exits a region
	DWELL(3);
	
	private int val;
	
	RegionAction(int val)
	{
		this.val = val;
	}
	
	public final int getVal() {return val; }
}
