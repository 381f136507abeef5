/*
 * Supplies shared number and date formatters and turns raw prices into display strings. Each
 * DecimalFormat getter builds its format on first call, stores it in a static field and returns
 * that same instance afterwards, with '.' as decimal and ',' as grouping separator in groups of
 * three whatever the device locale. The price methods scale a raw value and format it with those
 * getters; getPriceDisplayCPL also reads the currency from network info in SharedPrefsStorage to
 * pick the scaling and unit suffix.
 */
package com.velmetra.hydip.wear.shared.common;

import com.velmetra.dataplicity.core.common.CoreApplication;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class Formats {

    /**
     * Cached formats, null until their getter first runs; callers share each instance, so a change
     * made to a returned format is seen by every later caller.
     */
    private static DecimalFormat DefaultAUCurrencyFormat = null;
    private static DecimalFormat DefaultAUNoDigitCurrencyFormat = null;
    private static DecimalFormat DefaultAUVolumeFormat = null;
    private static DecimalFormat DefaultAUDiscountVolumeFormat = null;
    private static DecimalFormat DefaultCPLCurrencyFormat = null;
    private static DecimalFormat FC_FORMAT = null;

    public static DateTimeFormatter apiDateFormatter = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd").toFormatter();

    public static void updateFormat() {
    }

    /**
     * Always shows two decimals: 1234.5 formats as "1,234.50".
     */
    public static DecimalFormat getDefaultAUCurrencyFormat() {
        if (null == DefaultAUCurrencyFormat) {
            DefaultAUCurrencyFormat = new DecimalFormat("0.00");
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

            DefaultAUCurrencyFormat.setGroupingSize(3);
            DefaultAUCurrencyFormat.setGroupingUsed(true);

            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(',');

            DefaultAUCurrencyFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        }

        return DefaultAUCurrencyFormat;
    }

    /**
     * Drops trailing zeros and an unneeded point: 1234.5 gives "1,234.5", 12.0 gives "12", and
     * with no required integer digit 0.5 gives ".5".
     */
    public static DecimalFormat getDefaultAUNoDigitCurrencyFormat() {
        if (null == DefaultAUNoDigitCurrencyFormat) {
            DefaultAUNoDigitCurrencyFormat = new DecimalFormat("#.##");
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

            DefaultAUNoDigitCurrencyFormat.setGroupingSize(3);
            DefaultAUNoDigitCurrencyFormat.setGroupingUsed(true);

            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(',');

            DefaultAUNoDigitCurrencyFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        }

        return DefaultAUNoDigitCurrencyFormat;
    }


    /**
     * One decimal and at least one integer digit: 154.37 gives "154.4", 1234 gives "1,234.0".
     */
    public static DecimalFormat getDefaultCPLCurrencyFormat() {
        if (DefaultCPLCurrencyFormat == null) {
            DefaultCPLCurrencyFormat = new DecimalFormat("##0.0");
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

            DefaultCPLCurrencyFormat.setGroupingSize(3);
            DefaultCPLCurrencyFormat.setGroupingUsed(true);

            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(',');

            DefaultCPLCurrencyFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        }

        return DefaultCPLCurrencyFormat;
    }

    /**
     * Same output as the two-decimal currency format, e.g. "1,234.50", but kept as a separate
     * instance.
     */
    public static DecimalFormat getDefaultAUVolumeFormat() {
        if (DefaultAUVolumeFormat == null) {


            DefaultAUVolumeFormat = new DecimalFormat("0.00");
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

            DefaultAUVolumeFormat.setGroupingSize(3);
            DefaultAUVolumeFormat.setGroupingUsed(true);

            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(',');

            DefaultAUVolumeFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        }

        return DefaultAUVolumeFormat;
    }

    /**
     * Same output as getDefaultAUNoDigitCurrencyFormat, in its own instance.
     */
    public static DecimalFormat getDefaultAUDiscountVolumeFormat() {
        if (DefaultAUDiscountVolumeFormat == null) {

            DefaultAUDiscountVolumeFormat = new DecimalFormat("#.##");
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

            DefaultAUDiscountVolumeFormat.setGroupingSize(3);
            DefaultAUDiscountVolumeFormat.setGroupingUsed(true);

            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(',');

            DefaultAUDiscountVolumeFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        }

        return DefaultAUDiscountVolumeFormat;
    }

    public static DecimalFormat getFC_FORMAT() {
        if (FC_FORMAT == null) {
            FC_FORMAT = new DecimalFormat("0.00");
            // Edits the format's own symbols; DecimalFormat hands back a copy, so the
            // setDecimalFormatSymbols call below is what applies the separators.
            DecimalFormatSymbols decimalFormatSymbols = FC_FORMAT.getDecimalFormatSymbols();

            FC_FORMAT.setGroupingSize(3);
            FC_FORMAT.setGroupingUsed(true);

            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(',');

            FC_FORMAT.setDecimalFormatSymbols(decimalFormatSymbols);
        }
        return FC_FORMAT;
    }

    /**
     * Divides by ten and uses the one-decimal format: 1543.0 gives "154.3"; a null price gives an
     * empty string, whereas getPriceDisplayCPL returns null.
     */
    public static String getPriceDisplayStandard(Double price) {
        if (price == null) {
            return "";
        }
        return Formats.getDefaultCPLCurrencyFormat().format(price / 10);
    }

    /**
     * Returns null for a null price or when no network info is stored.
     */
    public static String getPriceDisplayCPL(Double price) {
        if (price == null) {
            return null;
        }
        NetworkInfoResponse currentNetworkInfo = SharedPrefsStorage.getInstance(CoreApplication.getCoreAppInstance()).getNetworkInfo();

        if (currentNetworkInfo == null) {
            return null;
        }

        String currency = currentNetworkInfo.getCurrency();

        // The raw price is divided by 1000; usd shows that with " cpg", while cad, gbp, aud and
        // eur multiply by 100 first. Example: 1543.0 in aud gives "154.30 cpl", in usd "1.54 cpg".
        // Any other currency keeps the divided value with no suffix.
        Double changedPrice = price / 1000;

        String currencyStr = "";

        // Currency codes are compared ignoring case, so "AUD" and "aud" match.
        if ("usd".equals(currency.toLowerCase())) {
            currencyStr = " cpg";
        } else if ("cad".equals(currency.toLowerCase())) {
            changedPrice = changedPrice * 100;
            currencyStr = " cpl";
        } else if ("gbp".equals(currency.toLowerCase())) {
            changedPrice = changedPrice * 100;
            currencyStr = " ppl";
        } else if ("aud".equals(currency.toLowerCase())) {
            changedPrice = changedPrice * 100;
            currencyStr = " cpl";
        } else if ("eur".equals(currency.toLowerCase())) {
            changedPrice = changedPrice * 100;
            currencyStr = " cpl";
        }

        return Formats.getDefaultAUCurrencyFormat().format(changedPrice) + currencyStr;
    }

}
