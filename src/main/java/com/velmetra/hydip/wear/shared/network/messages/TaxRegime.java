/*
 * Describes a tax regime with its name, its numeric rate and a display string for that rate, both
 * forms taken from JSON.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class TaxRegime extends AbstractMessage {

    @SerializedName("tax_name")
    @Expose
    private String taxName;
    /**
     * The numeric rate and taxRateDisplay are stored separately; neither is derived from the other
     * here.
     */
    @SerializedName("tax_rate")
    @Expose
    private Double taxRate;
    @SerializedName("tax_rate_display")
    @Expose
    private String taxRateDisplay;

    public String getTaxName() {
        return taxName;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public String getTaxRateDisplay() {
        return taxRateDisplay;
    }
}
