// Stand-in for the Stripe SDK (not served): an expiry field that writes the date as MM/YY while
// it is typed, and tells whether it is a real month not yet past.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.stripe.android.model.ExpirationDate;

public class ExpiryDateEditText extends AppCompatEditText {
    private boolean formatting;

    public ExpiryDateEditText(Context context) {
        this(context, null);
    }

    public ExpiryDateEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ExpiryDateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setKeyListener(DigitsKeyListener.getInstance("0123456789/"));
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
                digits = digits.substring(0, Math.min(4, digits.length()));
                String date = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
                if (!date.contentEquals(s)) {
                    formatting = true;
                    s.replace(0, s.length(), date);
                    Selection.setSelection(s, s.length());
                    formatting = false;
                }
            }
        });
    }

    /** The date when the field holds MM/YY of a real month not yet past, else null. */
    public ExpirationDate.Validated getValidatedDate() {
        String digits = getText() == null ? "" : getText().toString().replaceAll("[^0-9]", "");
        if (digits.length() != 4) {
            return null;
        }
        int month = Integer.parseInt(digits.substring(0, 2));
        int year = 2000 + Integer.parseInt(digits.substring(2));
        if (month < 1 || month > 12 || ExpirationDate.isPast(month, year)) {
            return null;
        }
        return new ExpirationDate.Validated(month, year);
    }

    public boolean isDateValid() {
        return getValidatedDate() != null;
    }
}
