// Stand-in for the Stripe SDK (not served): a card number field. It keeps the digits in groups of
// four, up to the brand's longest number, and tells the brand and whether the number is valid.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.stripe.android.model.CardBrand;

public class CardNumberEditText extends AppCompatEditText {
    private boolean formatting;

    public CardNumberEditText(Context context) {
        this(context, null);
    }

    public CardNumberEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public CardNumberEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                String digits = s.toString().replaceAll("[^0-9]", "");
                digits = digits.substring(0, Math.min(digits.length(), CardBrand.fromCardNumber(digits).getMaxLength()));
                String grouped = digits.replaceAll("(\\d{4})(?=\\d)", "$1 ");
                if (!grouped.contentEquals(s)) {
                    formatting = true;
                    s.replace(0, s.length(), grouped);
                    Selection.setSelection(s, s.length());
                    formatting = false;
                }
            }
        });
    }

    private String digits() {
        return getText() == null ? "" : getText().toString().replaceAll("[^0-9]", "");
    }

    public CardBrand getCardBrand() {
        return CardBrand.fromCardNumber(digits());
    }

    public boolean isCardNumberValid() {
        return CardBrand.isValidCardNumber(digits());
    }
}
