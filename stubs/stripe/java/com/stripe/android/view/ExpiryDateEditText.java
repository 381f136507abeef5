// Stand-in for the Stripe SDK (not served): an expiry field that writes the date as MM/YY while
// it is typed, and tells whether it is a real month not yet past.
package com.stripe.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.stripe.android.model.ExpirationDate;

public class ExpiryDateEditText extends FormattedEditText {
    public ExpiryDateEditText(Context context) {
        this(context, null);
    }

    public ExpiryDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs, "0123456789/");
    }

    @Override
    String format(String digits) {
        digits = digits.substring(0, Math.min(4, digits.length()));
        return digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
    }

    /** The date when the field holds MM/YY of a real month not yet past, else null. */
    public ExpirationDate.Validated getValidatedDate() {
        String digits = digits();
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
