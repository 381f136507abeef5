/*
 * Carries a monthly summary: the month and year, volume and amount totals, cost per km, amount per
 * day, days in the month and transaction count. It also holds a preferred site as a nested SiteFC
 * and a list of amount sums per vehicle type as SumByVehicleFC items. All values come from JSON
 * and are read through getters. No totals are computed here; for example, amountPerDay is not
 * derived from amountSum and daysInMonth.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.List;

public class ReportForMonthFC extends AbstractMessage {

    @SerializedName("month")
    @Expose
    private Integer month;


    @SerializedName("year")
    @Expose
    private Integer year;

    @SerializedName("volume_sum")
    @Expose
    private Double volumeSum;

    @SerializedName("amount_sum")
    @Expose
    private Double amountSum;

    @SerializedName("cost_per_km")
    @Expose
    private Double costPerKm;

    /**
     * Null when the report has no preferred site.
     */
    @SerializedName("preferred_site")
    @Expose
    private SiteFC preferredSite;

    @SerializedName("amount_per_day")
    @Expose
    private Double amountPerDay;


    /**
     * Null if the key is absent; the getter returns this same list, so a caller that changes it
     * changes the report.
     */
    @SerializedName("amount_sum_by_vehicle_type")
    @Expose
    private List<SumByVehicleFC> amountSumByVehicleType;


    @SerializedName("days_in_month")
    @Expose
    private Integer daysInMonth;

    @SerializedName("transaction_count")
    @Expose
    private Integer transactionCount;



    public Double getAmountPerDay() {
        return amountPerDay;
    }

    public Double getAmountSum() {
        return amountSum;
    }

    public Double getCostPerKm() {
        return costPerKm;
    }

    public Integer getMonth() {
        return month;
    }

    public SiteFC getPreferredSite() {
        return preferredSite;
    }

    public Double getVolumeSum() {
        return volumeSum;
    }

    public Integer getYear() {
        return year;
    }


    public List<SumByVehicleFC> getAmountSumByVehicleType() {
        return amountSumByVehicleType;
    }

    public Integer getDaysInMonth() {
        return daysInMonth;
    }

    public Integer getTransactionCount() {
        return transactionCount;
    }
}
