/*
 * Marks fields that were left empty. Each field's text is trimmed and written back before the
 * check, so text made only of spaces counts as empty. Failing fields get the custom message or the
 * required-field string resource.
 */
package com.velmetra.dataplicity.core.common.validation;

import android.content.res.Resources;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velmetra.dataplicity.core.R;

public class RequiredValidator extends AbstractSimpleValidator {
    public boolean validate(TextView... textViews) {
        boolean allValid = true;
        // Every view is checked, so each empty field is marked and not just the first; entries
        // must be non-null.
        for (TextView textView : textViews) {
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

    protected String getDefaultErrorMessage(Resources resource) {
        return resource.getString(R.string.validation_required);
    }

    public boolean validate(String text) {
        // Guava's isNullOrEmpty is true for null and for "", so both fail. A lone space passes
        // this string check, because only the TextView path trims.
        return !Strings.isNullOrEmpty(text);
    }
}
