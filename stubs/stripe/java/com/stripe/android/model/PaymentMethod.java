// Stand-in for the Stripe SDK (not served): a payment method, as a Google Pay result hands it back.
package com.stripe.android.model;

public final class PaymentMethod {
    public final String id;

    public PaymentMethod(String id) {
        this.id = id;
    }
}
