/*
 * Holds an amount and a volume, which ProductLimit uses for both its daily and its remaining
 * figures; either value is null when the JSON omits it.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class ProductLimitData extends AbstractMessage {

    @SerializedName("amount")
    @Expose
    private Double amount;
    @SerializedName("volume")
    @Expose
    private Double volume;

    public Double getAmount() {
        return amount;
    }

    public Double getVolume() {
        return volume;
    }


}
