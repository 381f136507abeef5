package com.velmetra.fuelfeed.common.basic;

import java.util.Locale;

/**
 * Metric or imperial distances for the device locale. Only the United States, Liberia and
 * Myanmar use miles; every other country is metric.
 */
public class UnitLocale {
    /**
     * Plain marker instances, compared by identity.
     */
    public static final UnitLocale Imperial = new UnitLocale();
    public static final UnitLocale Metric = new UnitLocale();

    public static UnitLocale getDefault() {
        // A locale with no country falls through to metric.
        String country = Locale.getDefault().getCountry();
        if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
            return Imperial;
        }
        return Metric;
    }
}
