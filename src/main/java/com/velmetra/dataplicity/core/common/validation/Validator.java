/*
 * Shared contract: validate(TextView...) checks and marks fields, validate(String) tests a raw
 * value, and a custom message replaces the default error text.
 */
package com.velmetra.dataplicity.core.common.validation;

import android.widget.TextView;

public interface Validator {
    void setCustomErrorMessage(String customErrorMessage);

    boolean validate(TextView... textViews);

    boolean validate(String text);
}
