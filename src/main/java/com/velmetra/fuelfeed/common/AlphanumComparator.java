package com.velmetra.fuelfeed.common;

import java.util.Comparator;

/**
 * Natural order of names that mix text and numbers: runs of digits compare by their value, so
 * "Pump 2" comes before "Pump 10"; other runs compare as text. A null name sorts first.
 */
public class AlphanumComparator implements Comparator<String> {

    // The run of digits or of non-digits that starts at index i.
    private static String chunk(String s, int i) {
        boolean digit = Character.isDigit(s.charAt(i));
        int end = i + 1;
        // Runs split where digit and non-digit meet: "Pump10a" gives "Pump", "10" and "a".
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
            end++;
        }
        return s.substring(i, end);
    }

    @Override
    public int compare(String a, String b) {
        if (a == null || b == null) {
            // Null sorts before any string; two nulls compare equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            String ca = chunk(a, i);
            String cb = chunk(b, j);
            i += ca.length();
            j += cb.length();
            int result;
            if (Character.isDigit(ca.charAt(0)) && Character.isDigit(cb.charAt(0))) {
                // Compare by value without overflow: strip leading zeros, then the longer wins.
                String na = ca.replaceFirst("^0+(?=.)", "");
                // (?=.) keeps the last zero, so "000" becomes "0", not empty. "007" and "7"
                // compare equal here.
                String nb = cb.replaceFirst("^0+(?=.)", "");
                // Digit strings of equal length compare as text, which matches their numeric
                // order.
                result = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
            } else {
                result = ca.compareTo(cb);
            }
            if (result != 0) {
                return result;
            }
        }
        // When all shared chunks are equal, the name with more left sorts later, so "Pump 2" comes
        // before "Pump 2b".
        return (a.length() - i) - (b.length() - j);
    }
}
