/*
 * Gson-mapped card summary that carries only the brand and last four digits, from the brand and
 * last4 keys, with read-only getters.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class CardFC extends AbstractMessage {
    @SerializedName("last4")
    @Expose
    private String last4;
    @SerializedName("brand")
    @Expose
    private String brand;

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }
}
