package com.velmetra.dataplicity.core.common.validation;

import com.velmetra.dataplicity.core.R;

import java.util.regex.Pattern;

public class EmailSanityValidator extends AbstractPatternValidator {
    public EmailSanityValidator() {
        super(Pattern.compile(".+@.+\\..+", Pattern.CASE_INSENSITIVE), R.string.validation_email);
    }
}
