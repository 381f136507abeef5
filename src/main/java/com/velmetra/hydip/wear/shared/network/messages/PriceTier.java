/*
 * Describes one price tier with a display name, a value and a value_limit_1000 figure, all mapped
 * from JSON and all settable.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class PriceTier extends AbstractMessage {


    @SerializedName(value = "display_name")
    @Expose
    private String displayName;

    @SerializedName("value")
    @Expose
    private Double value;

    /**
     * Nullable; getValueLimit1000 returns null when the JSON lacks this key.
     */
    @SerializedName(value = "value_limit_1000")
    @Expose
    private Double valueLimit1000;


    /**
     * Sets only the name and value; valueLimit1000 stays null until setValueLimit1000 is called or
     * the object is filled from JSON.
     */
    public PriceTier(String displayName,
                     Double value){
        this.displayName = displayName;
        this.value = value;

    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public Double getValueLimit1000() {
        return valueLimit1000;
    }

    public void setValueLimit1000(Double valueLimit1000) {
        this.valueLimit1000 = valueLimit1000;
    }


    public String getDisplayName() {
        return displayName;
    }

    public Double getValue() {
        return value;
    }

}
