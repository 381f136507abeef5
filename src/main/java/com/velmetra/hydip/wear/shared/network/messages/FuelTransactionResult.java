/*
 * Holds one page of a paged transaction list: next and previous links as strings, the transactions
 * on this page and a count, all read-only.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.List;

public class FuelTransactionResult extends AbstractMessage {
    /**
     * Same 0 to 2 values as DriverVehicle's vehicle type codes.
     */
    public static int VEHICLE_TYPE_CAR = 0;
    public static int VEHICLE_TYPE_BOAT = 1;
    public static int VEHICLE_TYPE_PLANE = 2;

    @Expose
    @SerializedName("next")
    private String next;

    @Expose
    @SerializedName("previous")
    private String previous;

    @Expose
    @SerializedName("results")
    private List<FuelTransaction> results;

    /**
     * Declared as Number, so read it with intValue() or longValue(). The type does not fix which
     * Number subclass Gson creates.
     */
    @Expose
    @SerializedName("count")
    private Number count;

    public String getNext() {
        return next;
    }

    public String getPrevious() {
        return previous;
    }

    public List<FuelTransaction> getResults() {
        return results;
    }

    public Number getCount() {
        return count;
    }
}
