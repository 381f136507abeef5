/*
 * Holds one fuel product from the network's catalogue: a numeric code, a name and a colour string,
 * with getters and setters. It is a separate type from the FuelType enum nested in DriverVehicle.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class FuelType extends AbstractMessage {

    /**
     * Declared as Number, while FuelHose.productCode is an Integer. Compare them with intValue(),
     * not equals.
     */
    @Expose
    @SerializedName("product_code")
    private Number productCode;

    @Expose
    @SerializedName("product_name")
    private String productName;

    /**
     * The JSON key is spelled "product_color", while FuelHose uses "product_colour".
     */
    @Expose
    @SerializedName("product_color")
    private String productColor;

    public Number getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductColor() {
        return productColor;
    }

    public void setProductCode(Number productCode) {
        this.productCode = productCode;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductColor(String productColor) {
        this.productColor = productColor;
    }
}
