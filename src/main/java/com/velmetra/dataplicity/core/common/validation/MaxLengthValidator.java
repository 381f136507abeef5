/*
 * Marks text fields whose trimmed text is longer than a set number of characters. Each field is
 * trimmed, written back and then tested. On failure the custom message is shown, because the
 * default message here is null.
 */
package com.velmetra.dataplicity.core.common.validation;

import android.content.res.Resources;
import android.widget.TextView;

public class MaxLengthValidator extends AbstractSimpleValidator {
    /**
     * Maximum allowed length in characters; while it is null, every input fails.
     */
    private Long length;

    public MaxLengthValidator(Long length) {
        this.length = length;
    }

    public boolean validate(TextView... textViews) {
        boolean allValid = true;
        for (TextView textView : textViews) {
            // Each entry is used directly, so it must be a non-null view.
            if (!validateSingleView(textView)) {
                allValid = false;
            }
        }
        return allValid;
    }

    private boolean validateSingleView(TextView textView) {
        textView.setError(null);
        Resources resource = textView.getContext().getResources();
        String inputValue = textView.getText().toString().trim();
        textView.setText(inputValue);
        if (validate(inputValue)) {
            return true;
        }
        ValidatorErrorSetter.setError(getErrorMessage(resource), textView);
        return false;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public boolean validate(String input) {
        // Example: with length 5, "hello" (5 characters) passes and "hello!" (6) fails. The input
        // must be non-null because its length is read.
        if (this.length == null || input.length() > this.length.longValue()) {
            return false;
        }
        return true;
    }

    /**
     * When no custom message is set, getErrorMessage falls back to this null.
     */
    protected String getDefaultErrorMessage(Resources resource) {
        return null;
    }
}
