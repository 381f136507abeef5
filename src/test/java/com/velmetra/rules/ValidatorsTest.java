/*
 * Checks the form validators on two paths. In the first, validators take EditText fields, trim
 * their text and set an error message on each field that fails. In the second, validators take
 * plain strings and check numeric ranges, length, number formats and email shape. The field helper
 * gives each view check its own field.
 */
package com.velmetra.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.velmetra.dataplicity.core.common.validation.EmailSanityValidator;
import com.velmetra.dataplicity.core.common.validation.IntegerValidator;
import com.velmetra.dataplicity.core.common.validation.MaxLengthValidator;
import com.velmetra.dataplicity.core.common.validation.MinMaxValidator;
import com.velmetra.dataplicity.core.common.validation.RequiredValidator;
import com.velmetra.dataplicity.core.common.validation.UnsignedDecimalValidator;
import com.velmetra.dataplicity.core.common.validation.UnsignedIntegerValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    /**
     * Builds a real EditText on the Robolectric application context, so validators can read the
     * text, rewrite it and set its error; each call gives a fresh field with no error.
     */
    private EditText field(String text) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setText(text);
        return field;
    }

    @Test
    public void viewValidatorsTrimTheFieldAndShowTheirMessage() {
        EditText blank = field("   ");
        EditText named = field("  Ada ");
        // One validate call takes several fields and still handles the later one after the first
        // fails: the blank field ends empty with "Required", while "  Ada " is trimmed to "Ada"
        // with no error.
        assertFalse(new RequiredValidator().validate(blank, named));
        assertEquals("Required", blank.getError());
        assertEquals("", blank.getText().toString());
        assertNull(named.getError());
        assertEquals("Ada", named.getText().toString());

        EditText mail = field("ada@example");
        assertFalse(new EmailSanityValidator().validate(mail));
        assertEquals("Invalid email address", mail.getError());

        RequiredValidator custom = new RequiredValidator();
        // The custom message replaces the default "Required" text on the failing field.
        custom.setCustomErrorMessage("Name please");
        EditText empty = field("");
        custom.validate(empty);
        assertEquals("Name please", empty.getError());
    }

    @Test
    public void numberRules() {
        // Both bounds are inclusive, so 1 and 10 pass while 0 and 11 fail; the decimal 2.5 and the
        // empty string are rejected as well.
        MinMaxValidator range = new MinMaxValidator(1L, 10L);
        assertTrue(range.validate("1") && range.validate("10"));
        assertFalse(range.validate("0") || range.validate("11") || range.validate("2.5") || range.validate(""));
        // A null lower bound leaves the range open below, so -500 passes against a maximum of 10.
        assertTrue(new MinMaxValidator(null, 10L).validate("-500"));

        MaxLengthValidator max = new MaxLengthValidator(5L);
        assertTrue(max.validate("abcde"));
        assertFalse(max.validate("abcdef"));
        // With a null limit, even the empty string fails.
        assertFalse(new MaxLengthValidator(null).validate(""));

        assertTrue(new IntegerValidator().validate("-42"));
        assertTrue(new UnsignedDecimalValidator().validate("3.14"));
        assertFalse(new UnsignedIntegerValidator().validate("abc"));
        // The unsigned check rejects a leading minus and trailing letters, while the signed
        // IntegerValidator above accepts -42.
        assertFalse(new UnsignedIntegerValidator().validate("-5") || new UnsignedIntegerValidator().validate("12abc"));
        assertFalse(new IntegerValidator().validate("4x") || new UnsignedDecimalValidator().validate("3.1.4"));
        // A null string gives false rather than an exception.
        assertFalse(new UnsignedIntegerValidator().validate((String) null));
        assertTrue(new EmailSanityValidator().validate("ada@example.com"));
    }
}
