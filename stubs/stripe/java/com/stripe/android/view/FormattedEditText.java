// Stand-in for the Stripe SDK (not served): the base of its card fields, which rewrite their text
// into the field's own format while it is typed.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

abstract class FormattedEditText extends AppCompatEditText {
    private boolean formatting;

    FormattedEditText(Context context, AttributeSet attrs, String accepted) {
        super(context, attrs, android.R.attr.editTextStyle);
        setKeyListener(DigitsKeyListener.getInstance(accepted));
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
                String formatted = format(s.toString().replaceAll("[^0-9]", ""));
                if (!formatted.contentEquals(s)) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    // Always moves the caret to the end; Stripe's fields keep it near the edit.
                    Selection.setSelection(s, s.length());
                    formatting = false;
                }
            }
        });
    }

    /** The field's text for the digits typed. */
    abstract String format(String digits);

    String digits() {
        return getText() == null ? "" : getText().toString().replaceAll("[^0-9]", "");
    }
}
