// Stand-in for the Stripe SDK (not served): a card's expiry month and four-digit year.
package com.stripe.android.model;

import java.util.Calendar;

public final class ExpirationDate {
    private ExpirationDate() {
    }

    /** A card is good to the end of its expiry month. */
    public static boolean isPast(int month, int year) {
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year < thisYear || (year == thisYear && month < now.get(Calendar.MONTH) + 1);
    }

    /** An expiry date that is a real month and not yet past. */
    public static final class Validated {
        private final int month;
        private final int year;

        public Validated(int month, int year) {
            this.month = month;
            this.year = year;
        }

        /** The month, 1 to 12. */
        public int component1() {
            return month;
        }

        /** The four-digit year. */
        public int component2() {
            return year;
        }
    }
}
