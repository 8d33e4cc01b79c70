/*
 * Maps payment card kinds to fixed integer codes and back; getValue walks values() in declaration
 * order using Compare.
 */
package com.belrelia.sdk.core.enums.flashseats;

public enum CardType {

	None(0),
	Visa(1),
	MasterCard(2),
	Amex(3),
	Discover(4);

	private int val;
	
	CardType(int val) {  
        this.val = val; 
    }
	
	public final int	getVal() { return val; }
	
	public static CardType getValue(int value)
	{
	   CardType[] values = CardType.values();
	   for(int i = 0; i < values.length; i++)
	   {
		   if(values[i].Compare(value))
		   {
			   return values[i];
		   }
	   }
	   
	   // Any unmatched code, such as 7 or -1, falls back to None rather than null.
	   return None;
	}
	
    public final boolean Compare(int code)  
    {  
        return (this.val == code);  
    } 
}
