/*
 * Holds a price split into net, tax and gross amounts, plus a tax rate, each a nullable Double
 * from JSON. Every ...Display method follows the same pattern. It returns null when its field is
 * null; otherwise it divides the value by 1000 and formats it with the shared currency format from
 * Formats. If formatting throws IllegalArgumentException, it logs the error and returns an empty
 * string, so callers must handle both null and empty results.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.hydip.wear.shared.common.Formats;

public class PriceInfo extends AbstractMessage {
    @SerializedName("net")
    @Expose
    private Double net;
    @SerializedName("tax")
    @Expose
    private Double tax;
    @SerializedName("gross")
    @Expose
    private Double gross;
    @SerializedName("tax_rate")
    @Expose
    private Double taxRate;


    public Double getTaxRate() {
        return taxRate;
    }


    /**
     * Uses the currency format for the rate too, so a tax rate of 100.0 is rendered as the amount
     * 0.1.
     */
    public String getTaxRateDisplay() {
        if(taxRate == null){
            return null;
        }

        try {
            return Formats.getDefaultAUCurrencyFormat().format(taxRate / 1000);
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getName(), "error", e);
            return "";
        }
    }


    public Double getGross() {
        return gross;
    }
    public String getGrossDisplay() {
        if (gross == null) {
            return null;
        }

        try {
            // For a gross of 12345.0 the division gives 12.345, which the format then renders; any
            // rounding depends on that format.
            return Formats.getDefaultAUCurrencyFormat().format(gross / 1000);
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getName(), "error", e);
            return "";
        }
    }


    public Double getNet() {
        return net;
    }
    public Double getTax() {
        return tax;
    }

    public String getNetDisplay() {
        if (net == null) {
            return null;
        }

        try {
            // Same null check and error handling as getGrossDisplay, applied to net.
            return Formats.getDefaultAUCurrencyFormat().format(net / 1000);
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getName(), "error", e);
            return "";
        }
    }

    /**
     * Same null check, division by 1000 and error handling as the other display methods, applied
     * to tax.
     */
    public String getTaxDisplay() {
        if (tax == null) {
            return null;
        }

        try {
            return Formats.getDefaultAUCurrencyFormat().format(tax / 1000);
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getName(), "error", e);
            return "";
        }
    }


}
