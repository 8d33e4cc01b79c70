/*
 * Maps phone verification methods to fixed integer codes; getValue scans values() with Compare and
 * returns the first match.
 */
package com.belrelia.sdk.core.enums.flashseats;

public enum PhoneVerificationType {

	None(0),
	TextMessage(1),
	VoiceCall(2);

	private int val;
	
	PhoneVerificationType(int val) {  
        this.val = val; 
    }
	
	public final int	getVal() { return val; }
	
	public static PhoneVerificationType getValue(int value)
	{
		PhoneVerificationType[] values = PhoneVerificationType.values();
	   for(int i = 0; i < values.length; i++)
	   {
		   if(values[i].Compare(value))
		   {
			   return values[i];
		   }
	   }
	   
	   // Unmatched codes such as 5 return None, so callers never receive null from getValue.
	   return None;
	}
	
    public final boolean Compare(int code)  
    {  
        return (this.val == code);  
    }
}
