// Stand-in for the Stripe SDK (its server can't be had here): makes a card token on the device.
// The token id carries the brand code, the last four digits and the expiry (MMYY),
// "tok_visa_4242_1227_<random>", so the backend stand-in can tell which card it stands for.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.CardBrand;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.ExpirationDate;
import com.stripe.android.model.Token;

import java.security.SecureRandom;

public class Stripe {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Throws IllegalArgumentException for a missing key or a secret key. */
    public Stripe(Context context, String publishableKey) {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid Publishable Key: You must use a valid Stripe API key.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new IllegalArgumentException("Invalid Publishable Key: You are using a secret key instead of a publishable one.");
        }
    }

    /** Checks the card and answers through the callback on the main thread. */
    public void createCardToken(CardParams cardParams, ApiResultCallback<Token> callback) {
        String number = cardParams.getNumber();
        Exception error = null;
        // Checked on the device here; the SDK leaves a bad card for Stripe's servers to reject.
        if (!CardBrand.isValidCardNumber(number)) {
            error = new IllegalArgumentException("Your card number is incorrect.");
        } else if (ExpirationDate.isPast(cardParams.getExpMonth(), cardParams.getExpYear())) {
            error = new IllegalArgumentException("Your card's expiration date is incorrect.");
        } else if (cardParams.getCvc() == null || !cardParams.getCvc().matches("[0-9]{3,4}")) {
            error = new IllegalArgumentException("Your card's security code is incorrect.");
        }
        if (error != null) {
            Exception failure = error;
            mainHandler.post(() -> callback.onError(failure));
            return;
        }
        CardBrand brand = CardBrand.fromCardNumber(number);
        String last4 = number.substring(number.length() - 4);
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        // SDK token ids carry no card details; here expiry 12/2027 gives "1227".
        StringBuilder id = new StringBuilder("tok_" + brand.getCode() + "_" + last4 + "_"
                + String.format("%02d%02d", cardParams.getExpMonth(), cardParams.getExpYear() % 100) + "_");
        for (byte b : random) {
            id.append(String.format("%02x", b));
        }
        Token token = new Token(id.toString(), new Card(last4, brand));
        mainHandler.post(() -> callback.onSuccess(token));
    }
}
