package com.belrelia.sdk.core.models.flashseats;

/** A way to pay, such as a credit card the member added. */
public class SettlementMethod {

    /**
     * A long id that reads 0 until set; name has no checks.
     */
    public long settlementMethodId;
    public String name;
}
