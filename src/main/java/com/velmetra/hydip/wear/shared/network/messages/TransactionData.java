/*
 * Holds a transaction summary mapped from JSON by Gson, keeping raw numbers alongside display
 * helpers. Volume and price are divided by 1000 and then formatted with shared Formats helpers.
 * Unit price is passed unscaled to a Formats price helper. The volume and price display getters
 * return null when their raw field is null.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.hydip.wear.shared.common.Formats;

import java.text.DecimalFormat;

public class TransactionData extends AbstractMessage {

    @Expose
    @SerializedName("volume")
    private Double volume;

    @Expose
    @SerializedName("credit_type")
    private String creditType;

    @Expose
    @SerializedName("unit_price")
    private Double unitPrice;

    @Expose
    @SerializedName("price")
    private Double price;

    @Expose
    @SerializedName("units")
    private TransactionUnits units;

    public Double getVolume() {
        return volume;
    }

    public String getVolumeDisplay() {
        if (volume == null) return null;
        DecimalFormat format = Formats.getDefaultAUVolumeFormat();
        // The division happens on the Double before formatting, so a stored volume of 45230
        // becomes 45.23 and 500 becomes 0.5. getPriceDisplay scales price the same way.
        return format.format(volume / 1000);
    }

    public String getCreditType() {
        return creditType;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    /**
     * Unlike the other two display getters, this one neither checks for null nor divides by 1000;
     * unitPrice goes to the helper exactly as stored.
     */
    public String getUnitPriceDisplay() {
        return Formats.getPriceDisplayCPL(unitPrice);
    }

    public Double getPrice() {
        return price;
    }

    public String getPriceDisplay() {
        if (price == null) return null;
        DecimalFormat format = Formats.getDefaultAUCurrencyFormat();
        return format.format(price / 1000);
    }

    public TransactionUnits getUnits() {
        return units;
    }
}
