/*
 * Holds a pair of strings mapped from JSON, a raw value and its display text, read only through
 * getters; TransactionData holds one under its "units" key.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class TransactionUnits extends AbstractMessage {

    @Expose
    @SerializedName("value")
    private String value;

    @Expose
    @SerializedName("display")
    private String display;

    public String getValue() {
        return value;
    }

    public String getDisplay() {
        return display;
    }
}
