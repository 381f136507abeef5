package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

/**
 * One preset purchase amount of the profile: a label such as "50" and its value in currency
 * units. The value -1 marks the "Other" tile the client adds itself.
 */
public class PriceTierFC extends AbstractMessage {
    @Expose
    @SerializedName("label")
    private String label;
    /**
     * A boxed Double: test for the -1 "Other" tile by value, not with == against another Double.
     */
    @Expose
    @SerializedName("value")
    private Double value;

    /**
     * Screen state only: whether the tier fits the remaining limit. Never sent or stored.
     */
    private boolean available;

    /**
     * available starts false until the screen sets it.
     */
    public PriceTierFC(String label, Double value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public Double getValue() {
        return value;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
