/*
 * Describes a site within a monthly report: a merchant logo string, a name, an integer vehicle
 * type and an address, all read-only after deserialization.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class SiteFC extends AbstractMessage {


    @SerializedName("merchant_logo")
    @Expose
    private String merchantLogo;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * An integer code under the same JSON key as in SumByVehicleFC; it is not mapped to a label
     * here.
     */
    @SerializedName("vehicle_type")
    @Expose
    private Integer vehicleType;

    @SerializedName("address")
    @Expose
    private String address;


    public String getMerchantLogo() {
        return merchantLogo;
    }

    public String getName() {
        return name;
    }

    public Integer getVehicleType() {
        return vehicleType;
    }

    public String getAddress() {
        return address;
    }
}
