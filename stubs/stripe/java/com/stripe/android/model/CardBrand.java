// Stand-in for the Stripe SDK (not served): card brands with their display names, icons, number
// prefixes and lengths. A number is valid when a brand's prefix matches, its length fits that
// brand and the Luhn checksum holds.
package com.stripe.android.model;

import com.stripe.android.R;

public enum CardBrand {
    AmericanExpress("amex", "American Express", R.drawable.stripe_ic_amex_template_32, "34,37", 15),
    Discover("discover", "Discover", R.drawable.stripe_ic_discover_template_32, "6011,644-649,65", 16, 19),
    JCB("jcb", "JCB", R.drawable.stripe_ic_jcb_template_32, "3528-3589", 16, 19),
    DinersClub("diners", "Diners Club", R.drawable.stripe_ic_diners_template_32, "300-305,309,36,38,39", 14, 16),
    Visa("visa", "Visa", R.drawable.stripe_ic_visa_template_32, "4", 13, 16, 19),
    MasterCard("mastercard", "MasterCard", R.drawable.stripe_ic_mastercard_template_32, "2221-2720,51-55", 16),
    UnionPay("unionpay", "UnionPay", R.drawable.stripe_ic_unionpay_template_32, "62,81", 16, 17, 18, 19),
    Unknown("unknown", "Unknown", R.drawable.stripe_ic_unknown, "", 16);

    private final String code;
    private final String displayName;
    private final int icon;
    private final String prefixes;
    private final int[] lengths;

    CardBrand(String code, String displayName, int icon, String prefixes, int... lengths) {
        this.code = code;
        this.displayName = displayName;
        this.icon = icon;
        this.prefixes = prefixes;
        this.lengths = lengths;
    }

    /** The brand's code in Stripe's API, e.g. "amex". */
    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getIcon() {
        return icon;
    }

    /** The longest number this brand issues (16 for Unknown). */
    public int getMaxLength() {
        return lengths[lengths.length - 1];
    }

    /** The brand whose prefix the digits start with, or Unknown. */
    public static CardBrand fromCardNumber(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        for (CardBrand brand : values()) {
            for (String range : brand.prefixes.isEmpty() ? new String[0] : brand.prefixes.split(",")) {
                String[] ends = range.split("-");
                int size = ends[0].length();
                if (digits.length() >= size) {
                    int prefix = Integer.parseInt(digits.substring(0, size));
                    if (prefix >= Integer.parseInt(ends[0]) && prefix <= Integer.parseInt(ends[ends.length - 1])) {
                        return brand;
                    }
                }
            }
        }
        return Unknown;
    }

    /** A known brand, a length that brand issues, and a good Luhn checksum. */
    public static boolean isValidCardNumber(String number) {
        if (number == null || !number.matches("[0-9]+")) {
            return false;
        }
        CardBrand brand = fromCardNumber(number);
        boolean lengthFits = false;
        for (int length : brand.lengths) {
            lengthFits |= length == number.length();
        }
        if (brand == Unknown || !lengthFits) {
            return false;
        }
        int sum = 0;
        for (int i = number.length() - 1, n = 0; i >= 0; i--, n++) {
            int digit = number.charAt(i) - '0';
            if (n % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
