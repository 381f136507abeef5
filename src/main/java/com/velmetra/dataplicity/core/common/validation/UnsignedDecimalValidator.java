/*
 * Accepts digits with an optional fraction, such as "3" or "3.14"; "3.", ".5" and any sign fail.
 */
package com.velmetra.dataplicity.core.common.validation;

import com.velmetra.dataplicity.core.R;

import java.util.regex.Pattern;

public class UnsignedDecimalValidator extends AbstractPatternValidator {
    public UnsignedDecimalValidator() {
        super(Pattern.compile("([0-9]+(\\.[0-9]+)?)"), R.string.validation_decimal);
    }
}
