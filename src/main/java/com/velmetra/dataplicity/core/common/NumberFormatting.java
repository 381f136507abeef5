/*
 * Shared format that always prints two decimal places, so 5 becomes "5.00".
 */
package com.velmetra.dataplicity.core.common;

import java.text.DecimalFormat;

public class NumberFormatting {

    public static final DecimalFormat DefaultAUCurrencyFormat = new DecimalFormat("0.00");
}
