/*
 * Accepts only one or more digits, such as "007"; a sign, a decimal point or empty text fails.
 */
package com.velmetra.dataplicity.core.common.validation;

import com.velmetra.dataplicity.core.R;

import java.util.regex.Pattern;

public class UnsignedIntegerValidator extends AbstractPatternValidator {
    public UnsignedIntegerValidator() {
        super(Pattern.compile("([0-9]+)"), R.string.validation_decimal);
    }
}
