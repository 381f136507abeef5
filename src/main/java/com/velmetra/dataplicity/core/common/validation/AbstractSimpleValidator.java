/*
 * Base for validators that test fields in code instead of with a pattern. Subclasses implement
 * both validate methods and a default message. getErrorMessage returns the custom message when one
 * is set, or else the subclass default built from the given resources.
 */
package com.velmetra.dataplicity.core.common.validation;

import android.content.res.Resources;
import android.widget.TextView;

public abstract class AbstractSimpleValidator implements Validator {
    protected String customErrorMessage;

    /**
     * Called only when no custom message has been set.
     */
    protected abstract String getDefaultErrorMessage(Resources resources);

    public abstract boolean validate(TextView... textViews);

    public void setCustomErrorMessage(String customErrorMessage) {
        this.customErrorMessage = customErrorMessage;
    }

    protected String getErrorMessage(Resources resource) {
        if (this.customErrorMessage != null) {
            return this.customErrorMessage;
        }
        return getDefaultErrorMessage(resource);
    }
}
