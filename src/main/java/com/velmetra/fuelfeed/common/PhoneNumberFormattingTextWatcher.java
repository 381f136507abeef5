package com.velmetra.fuelfeed.common;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats a phone number as it is typed, for one region (an ISO 3166 two-letter code), with
 * libphonenumber's AsYouTypeFormatter. The digits (and a leading '+') are fed to the formatter on
 * every change and the text is replaced by its output; the cursor follows the digit it was after.
 */
public class PhoneNumberFormattingTextWatcher implements TextWatcher {
    private final AsYouTypeFormatter formatter;
    // Set while this watcher rewrites the text, so the change it makes is not formatted again.
    private boolean selfChange;

    public PhoneNumberFormattingTextWatcher(String countryNameCode) {
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryNameCode);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) {
            return;
        }
        // With no selection this reports -1, and the cursor is then taken to be at the end.
        int cursor = Selection.getSelectionEnd(s);
        if (cursor < 0) {
            cursor = s.length();
        }
        // The whole text is reformatted from scratch on every change, so typing, pasting and
        // deleting are handled alike.
        formatter.clear();
        String formatted = "";
        boolean remembered = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '+' is kept only ahead of everything else. Spaces, dashes and other characters are
            // dropped, and the formatter adds its own separators.
            if (Character.isDigit(c) || (c == '+' && formatted.isEmpty())) {
                // The position is remembered at the last digit before the cursor.
                boolean beforeCursor = i < cursor;
                formatted = beforeCursor ? formatter.inputDigitAndRememberPosition(c) : formatter.inputDigit(c);
                remembered |= beforeCursor;
            }
        }
        // An unchanged text is left alone, which avoids a rewrite that would move the cursor.
        if (formatted.equals(s.toString())) {
            return;
        }
        selfChange = true;
        s.replace(0, s.length(), formatted);
        // Another watcher may have changed the text again; the cursor is placed only on ours.
        if (formatted.equals(s.toString())) {
            // When no digit lies before the cursor, the cursor goes to the start.
            Selection.setSelection(s, remembered ? formatter.getRememberedPosition() : 0);
        }
        selfChange = false;
    }
}
