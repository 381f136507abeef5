/*
 * One entry of the per-vehicle-type amount list in ReportForMonthFC: an integer vehicle type and
 * the summed amount for it, both nullable and read-only.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class SumByVehicleFC extends AbstractMessage {

    @SerializedName("vehicle_type")
    @Expose
    private Integer vehicleType;

    @SerializedName("amount_sum")
    @Expose
    private Double amountSum;


    public Integer getVehicleType() {
        return vehicleType;
    }


    public Double getAmountSum() {
        return amountSum;
    }
}
