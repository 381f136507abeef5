/*
 * Holds one tax line of a report, its amount and its tax name, both read-only after
 * deserialization.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class TaxFC extends AbstractMessage {

    @SerializedName("amount")
    @Expose
    private Double amount;


    @SerializedName("tax_name")
    @Expose
    private String taxName;

    public Double getAmount() {
        return amount;
    }

    public String getTaxName() {
        return taxName;
    }
}
