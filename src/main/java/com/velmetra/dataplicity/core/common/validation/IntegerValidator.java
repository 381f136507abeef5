/*
 * Accepts digits with an optional leading minus or plus, such as "-42" or "+7"; "4.2" and empty
 * text fail.
 */
package com.velmetra.dataplicity.core.common.validation;

import com.velmetra.dataplicity.core.R;

import java.util.regex.Pattern;

public class IntegerValidator extends AbstractPatternValidator {
    public IntegerValidator() {
        super(Pattern.compile("((\\-|\\+)?[0-9]+)"), R.string.validation_decimal);
    }
}
