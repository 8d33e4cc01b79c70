/*
 * Holds the card form data: holder name, card type, number, expiry, security code and billing
 * address, with state and country given as ids. The setters store values as given, with no range
 * or format checks.
 */
package com.belrelia.sdk.core.models.flashseats;

import com.belrelia.sdk.core.enums.flashseats.CardType;

public class CreditCard {

    private String fullName;
    private CardType cardType;
    /**
     * A boxed Long, so an unset number is null rather than 0. Leading zeros are lost. Any number
     * of up to 18 digits fits, but a 19-digit number fits only if it does not exceed
     * Long.MAX_VALUE.
     */
    private Long cardNumber;
    /**
     * expMonth and expYear are primitives that read 0 until set, and nothing here limits the month
     * to 1 to 12.
     */
    private int expMonth;
    private int expYear;
    private String securityCode;
    private String addressLineOne;
    private String addressLineTwo;
    private String city;
    private String zipCode;
    /**
     * stateId and countryId are primitives, so either reads 0 when it was never set.
     */
    private long stateId;
    private long countryId;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public Long getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(Long cardNumber) {
        this.cardNumber = cardNumber;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public String getAddressLineOne() {
        return addressLineOne;
    }

    public void setAddressLineOne(String addressLineOne) {
        this.addressLineOne = addressLineOne;
    }

    public String getAddressLineTwo() {
        return addressLineTwo;
    }

    public void setAddressLineTwo(String addressLineTwo) {
        this.addressLineTwo = addressLineTwo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public long getStateId() {
        return stateId;
    }

    public void setStateId(long stateId) {
        this.stateId = stateId;
    }

    public long getCountryId() {
        return countryId;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }
}
