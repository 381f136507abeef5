/*
 * Holds one month's group of transactions: the month and year numbers, a sum the server supplied
 * and the list of transactions. FuelTransactionFilterResult.getFlatResults places each entry ahead
 * of its transactions.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.List;

public class FuelTransactionFilteredEntry extends AbstractMessage {
    @Expose
    @SerializedName("month")
    private Integer month;

    @Expose
    @SerializedName("year")
    private Integer year;

    /**
     * Comes as sent under "transaction_gross_value_sum". Nothing here recomputes it from the
     * transactions list, so it can differ from their actual total.
     */
    @Expose
    @SerializedName("transaction_gross_value_sum")
    private Double monthSum;

    /**
     * getFlatResults iterates this list directly, so it must not be null.
     */
    @Expose
    @SerializedName("transactions")
    private List<TransactionFC> transactions;

    public Integer getMonth() {
        return month;
    }

    public Integer getYear() {
        return year;
    }

    public List<TransactionFC> getTransactions() {
        return transactions;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public void setTransactions(List<TransactionFC> transactions) {
        this.transactions = transactions;
    }

    public Double getMonthSum() {
        return monthSum;
    }

    public void setMonthSum(Double monthSum) {
        this.monthSum = monthSum;
    }
}
