/*
 * Helpers for rounding doubles to decimal places and formatting them.
 */
package com.velmetra.dataplicity.core.common;

import java.math.BigDecimal;

public class MathUtil {

    public static double round(double value, int places) {
        return round(value, places, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Rounds through the shortest decimal string of value, so binary error does not shift halves:
     * 2.675 to 2 places gives 2.68. NaN and infinities make BigDecimal throw; infinities come back
     * unchanged and NaN comes back as NaN.
     */
    public static double round(double value, int places, int roundingMode) {
        try {
            BigDecimal bd = new BigDecimal(Double.toString(value));
            bd = bd.setScale(places, roundingMode);
            return bd.doubleValue();
        } catch (NumberFormatException nfe) {
            if (Double.isInfinite(value)) return value;
            return Double.NaN;
        }
    }

    /**
     * Whole values print without decimals: 3.0 gives "3" and 3.5 gives "3.5".
     */
    public static String formatDecimal(double value) {
        long longValue = (long)value;
        if (value == longValue)
            return String.format("%d", longValue);
        else
            return String.format("%s", value);
    }
}
