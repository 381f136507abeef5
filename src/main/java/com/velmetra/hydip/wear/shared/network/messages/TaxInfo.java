/*
 * Pairs a tax name and a preformatted tax-rate string with a nested PriceInfo, whose own display
 * methods format the amounts.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class TaxInfo extends AbstractMessage {

    @SerializedName("tax_name")
    @Expose
    private String taxName;

    /**
     * Arrives as a display string in the JSON, unlike PriceInfo.getTaxRateDisplay, which formats a
     * number.
     */
    @SerializedName("tax_rate_display")
    @Expose
    private String taxRateDisplay;

    @SerializedName("price_info")
    @Expose
    private PriceInfo priceInfo;

    public String getTaxRateDisplay() {
        return taxRateDisplay;
    }

    public String getTaxName() {
        return taxName;
    }
    public PriceInfo getPriceInfo() {
        return this.priceInfo;

    }
}
