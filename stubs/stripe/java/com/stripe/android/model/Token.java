// Stand-in for the Stripe SDK (not served): a card token, the handle the backend gets in place of
// the card number.
package com.stripe.android.model;

public final class Token {
    private final String id;
    private final Card card;

    public Token(String id, Card card) {
        this.id = id;
        this.card = card;
    }

    public String getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }
}
