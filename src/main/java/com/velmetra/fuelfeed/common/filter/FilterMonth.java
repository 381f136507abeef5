/*
 * Represents one selectable month of a date filter: a position, a month number from 1 to 12, and a
 * DateTime for the first day of that month in the current year. The static generators build
 * consecutive lists in which each entry's order is one less than its month.
 */
package com.velmetra.fuelfeed.common.filter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class FilterMonth {

    int order;
    int monthOfTheYear;
    DateTime date;

    public FilterMonth(int order, int monthOfTheYear) {
        this.order = order;
        this.monthOfTheYear = monthOfTheYear;
        // The date is computed once here from the current year and time of day. It keeps the month
        // passed in even if setMonthOfTheYear later changes the field. A month outside 1–12 makes
        // Joda throw.
        date = DateTime.now().withMonthOfYear(this.monthOfTheYear).withDayOfMonth(1);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getMonthOfTheYear() {
        return monthOfTheYear;
    }

    public void setMonthOfTheYear(int monthOfTheYear) {
        this.monthOfTheYear = monthOfTheYear;
    }

    public DateTime getDate() {
        return date;
    }

    public static List<FilterMonth> generateMonthSpan() {
        List<FilterMonth> monthSpan = new ArrayList<FilterMonth>();
        for(int i = 0; i < 12; i++) {
            monthSpan.add(new FilterMonth(i, i+1));
        }
        return monthSpan;
    }

    /**
     * Returns months 1 through monthOfTheYear. For example, 3 gives January, February and March
     * with orders 0 to 2, and 0 or less gives an empty list. Values above 12 fail in the
     * constructor.
     */
    public static List<FilterMonth> generateMonthSpanUntil(int monthOfTheYear) {
        List<FilterMonth> monthSpan = new ArrayList<FilterMonth>();
        for(int i = 0; i < monthOfTheYear; i++) {
            monthSpan.add(new FilterMonth(i, i+1));
        }
        return monthSpan;
    }
}
