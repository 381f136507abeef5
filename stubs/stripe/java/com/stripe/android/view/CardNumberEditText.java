// Stand-in for the Stripe SDK (not served): a card number field. It keeps the digits in groups of
// four, up to the brand's longest number, and tells the brand and whether the number is valid.
package com.stripe.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.stripe.android.model.CardBrand;

public class CardNumberEditText extends FormattedEditText {
    public CardNumberEditText(Context context) {
        this(context, null);
    }

    public CardNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs, "0123456789 ");
    }

    @Override
    String format(String digits) {
        digits = digits.substring(0, Math.min(digits.length(), CardBrand.fromCardNumber(digits).getMaxLength()));
        // Fours only; Stripe spaces American Express 4-6-5.
        return digits.replaceAll("(\\d{4})(?=\\d)", "$1 ");
    }

    public CardBrand getCardBrand() {
        return CardBrand.fromCardNumber(digits());
    }

    public boolean isCardNumberValid() {
        return CardBrand.isValidCardNumber(digits());
    }
}
