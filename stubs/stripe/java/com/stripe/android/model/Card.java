// Stand-in for the Stripe SDK (not served): the card a token stands for.
package com.stripe.android.model;

public final class Card {
    private final String last4;
    private final CardBrand brand;

    public Card(String last4, CardBrand brand) {
        this.last4 = last4;
        this.brand = brand;
    }

    public String getLast4() {
        return last4;
    }

    public CardBrand getBrand() {
        return brand;
    }
}
