// Stand-in for the Stripe SDK (not served): the card details a token is made from.
package com.stripe.android.model;

public final class CardParams {
    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    public CardParams(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public String getNumber() {
        return number;
    }

    public int getExpMonth() {
        return expMonth;
    }

    /** Four digits, e.g. 2027. */
    public int getExpYear() {
        return expYear;
    }

    public String getCvc() {
        return cvc;
    }
}
