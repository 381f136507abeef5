/*
 * Holds a pair of strings mapped from JSON, a unit and its label, read from the "unit" and
 * "unit_label" keys and returned by getters without conversion.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class VolumeUnit extends AbstractMessage {

    @Expose
    @SerializedName("unit")
    private String unit;

    @Expose
    @SerializedName("unit_label")
    private String unitLabel;

    public String getUnit() {
        return unit;
    }

    public String getUnitLabel() {
        return unitLabel;
    }
}
