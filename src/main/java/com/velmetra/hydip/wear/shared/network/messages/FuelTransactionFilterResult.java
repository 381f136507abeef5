/*
 * Holds transaction history grouped by month, with server-side totals as strings and doubles.
 * getFlatResults flattens the groups into one mixed list for display. It also recomputes totals
 * from each transaction into two fields. getComputedTotal only reads the value left by the most
 * recent getFlatResults call, so that call must come first.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.ArrayList;
import java.util.List;

public class FuelTransactionFilterResult extends AbstractMessage {
    @Expose
    @SerializedName("transactions_per_month")
    private List<FuelTransactionFilteredEntry> transactionsPerMonth;

    @Expose
    @SerializedName("amount_total")
    private String amountTotal;

    @Expose
    @SerializedName("amount_total_current_month")
    private String amountTotalCurrentMonth;

    @Expose
    @SerializedName("amount_total_discounts")
    private Double amountTotalDiscounts;

    @Expose
    @SerializedName("amount_total_discounts_current_month")
    private Double amountTotalDiscountsCurrentMonth;

    /**
     * Not exposed, so Gson never fills these. The float literal 0.f widens to 0.0. Both are reset
     * at the start of each getFlatResults call.
     */
    private double computedTotal = 0.f;
    private double computedTotalIncludingDiscount = 0.f;

    public String getAmountTotal() {
        return amountTotal;
    }

    /**
     * Parses the amountTotal string and nothing else; no discount is applied here. A null or
     * non-numeric value throws inside parseDouble, is logged and gives 0.0. For example, "12.50"
     * gives 12.5, and "abc" gives 0.0.
     */
    public double getAmountTotalWithDiscountIncluded() {
        double val = 0.0;
        boolean isSucceeded = false;
        try {
            val = Double.parseDouble(amountTotal);
            isSucceeded = true;
        } catch(Exception e) {
            Log.e(getClass().getName(), "error parsing", e);
        }
        return isSucceeded ? val : 0.0;
    }

    /**
     * Same parsing as above, applied to the current-month string.
     */
    public double getAmountTotalThisMonthWithDiscountIncluded() {
        double val = 0.0;
        boolean isSucceeded = false;
        try {
            val = Double.parseDouble(amountTotalCurrentMonth);
            isSucceeded = true;
        } catch(Exception e) {
            Log.e(getClass().getName(), "error parsing", e);
        }
        return isSucceeded ? val : 0.0;
    }

    public String getAmountTotalCurrentMonth() {
        return amountTotalCurrentMonth;
    }

    public Double getAmountTotalDiscounts() {
        return amountTotalDiscounts;
    }

    public Double getAmountTotalDiscountsCurrentMonth() {
        return amountTotalDiscountsCurrentMonth;
    }

    public List<FuelTransactionFilteredEntry> getTransactionsPerMonth() {
        return transactionsPerMonth;
    }

    /**
     * Builds a list with each month entry followed by its transactions. For example, two months
     * holding two and one transactions give five items: entry, tx, tx, entry, tx. Both
     * transactionsPerMonth and every entry's transaction list must be non-null, or the loops throw
     * NullPointerException.
     */
    public List<Object> getFlatResults() {
        List<Object> flatResults = new ArrayList<>();
        computedTotal = 0;
        computedTotalIncludingDiscount = 0;
        for (FuelTransactionFilteredEntry entry : transactionsPerMonth) {
            flatResults.add(entry);
            for (TransactionFC fc : entry.getTransactions()) {
                flatResults.add(fc);
                // The totals start from zero on each call.
                computedTotal += fc.getGrossValue();
                // Adds the gross value less the discount. For example, a gross of 50.0 with a 2.5
                // discount adds 47.5.
                computedTotalIncludingDiscount += fc.getGrossValue() - fc.getDiscountTotal();
            }
        }

        return flatResults;
    }

    /**
     * Returns 0 until getFlatResults has run at least once.
     */
    public double getComputedTotal() {
        return computedTotal;
    }
}
