package com.velmetra.dataplicity.core.common.validation;

import android.widget.TextView;

/**
 * Shows a validator's message on the field it checked.
 */
public class ValidatorErrorSetter {
    public static void setError(String message, TextView textView) {
        textView.setError(message);
        // Focus moves to the field, so the user lands on the one with the error.
        textView.requestFocus();
    }
}
