/*
 * Checks text fields against a compiled pattern and marks each failing field with an error.
 * validate(TextView...) trims each field, writes the result back and tests it with
 * validate(String). On failure it uses the custom message if one was set, or else the string
 * resource given at construction. Subclasses only supply the pattern and the resource id.
 */
package com.velmetra.dataplicity.core.common.validation;

import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Validates text against a regular expression, which must match the whole input.
 */
public class AbstractPatternValidator implements Validator {
    private String customErrorMessage;
    private int errorId;
    private Pattern pattern;

    public AbstractPatternValidator(Pattern pattern, int errorId) {
        this.pattern = pattern;
        this.errorId = errorId;
    }

    /**
     * Checks every view instead of stopping at the first failure, so each invalid field shows its
     * error; null entries are skipped.
     */
    public boolean validate(TextView... textViews) {
        boolean allValid = true;
        for (TextView textView : textViews) {
            if (textView != null && !validateSingleView(textView)) {
                allValid = false;
            }
        }
        return allValid;
    }

    private boolean validateSingleView(TextView textView) {
        // Clears any earlier error first, so a field that is now valid loses its marker.
        textView.setError(null);
        String text = textView.getText().toString().trim();
        // The trimmed text replaces the field's content, so leading and trailing spaces are
        // removed from the field itself.
        textView.setText(text);
        if (validate(text)) {
            return true;
        }
        String errorMessage = this.customErrorMessage;
        if (errorMessage == null) {
            errorMessage = textView.getContext().getResources().getString(this.errorId);
        }
        ValidatorErrorSetter.setError(errorMessage, textView);
        return false;
    }

    public void setCustomErrorMessage(String customErrorMessage) {
        this.customErrorMessage = customErrorMessage;
    }

    public boolean validate(String text) {
        // Null text counts as invalid instead of reaching the matcher.
        if (text == null) {
            return false;
        }
        return this.pattern.matcher(text).matches();
    }
}
