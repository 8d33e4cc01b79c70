package com.belrelia.sdk.core.enums.flashseats;

/**
 * The codes here differ from BarcodeStatus: Forwarded is 4, not 2, so the two enums' codes are not
 * interchangeable.
 */
public enum TicketState
{
	Unknown(0),
	Available(1),     //The ticket is ready to be transferred to another person.
	Listed(2),
	Received(3),      //The user has received this ticket from someone else.
	Forwarded(4);     //The ticket is already transferred to another person.

	private int val;
	TicketState(int val)
	{
		this.val = val;
	}

	public final int	getVal() { return val; }
}
