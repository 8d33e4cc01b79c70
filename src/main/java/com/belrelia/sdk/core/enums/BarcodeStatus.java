package com.belrelia.sdk.core.enums;

/**
 * Numeric codes are fixed per constant and are distinct from ordinal(), so reordering constants
 * does not change getVal().
 */
public enum BarcodeStatus {
	Unknown(0),
	Available(1), //The barcode is ready to be transferred to another person.
	Forwarded(2), //The barcode is already transferred to another person.
	Received(3), //The user has received this barcode from someone else.
	Revoked(4); //The barcode has been taken out of circulation.

	private int val;
	
	BarcodeStatus(int val) {
        this.val = val;
    }
	
	public final int	getVal() { return val; }
}
