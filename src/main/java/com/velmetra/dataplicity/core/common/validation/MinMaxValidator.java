/*
 * Checks that each field's trimmed text parses as a long within optional inclusive bounds. A null
 * bound leaves that side open. Text that is not a whole number, including empty text, fails.
 * Failing fields get the custom message or, by default, the required-field string.
 */
package com.velmetra.dataplicity.core.common.validation;

import android.content.res.Resources;
import android.widget.TextView;

import com.velmetra.dataplicity.core.R;

public class MinMaxValidator extends AbstractSimpleValidator {
    /**
     * Inclusive upper bound; null means no upper limit.
     */
    Long maxValue;
    /**
     * Inclusive lower bound; null means no lower limit.
     */
    Long minValue;

    public MinMaxValidator(Long minValue, Long maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public boolean validate(TextView... textViews) {
        boolean allValid = true;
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

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    protected String getDefaultErrorMessage(Resources resource) {
        return resource.getString(R.string.validation_required);
    }

    public boolean validate(String text) {
        Long value = Long.valueOf(0);
        try {
            // parseLong throws NumberFormatException for decimals, blank or null text and values
            // outside the long range. The catch below turns each of these into a failed check.
            value = Long.valueOf(Long.parseLong(text));
            boolean isValid = true;
            if (this.maxValue != null && value.longValue() > this.maxValue.longValue()) {
                isValid = false;
            }
            // Example with min 1 and max 10: "10" passes, "0" fails the lower check here, and "11"
            // already set isValid to false, which is returned. "+5" also parses and passes.
            if (this.minValue == null || value.longValue() >= this.minValue.longValue()) {
                return isValid;
            }
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
