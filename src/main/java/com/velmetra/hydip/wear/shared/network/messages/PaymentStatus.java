package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

/**
 * The status object of a payment; its code is one of PaymentResponse.STATUS_*.
 */
public class PaymentStatus extends AbstractMessage {
    @Expose
    @SerializedName("code")
    private String code;

    /**
     * Null when the response has no code, so compare with the constant first:
     * STATUS_X.equals(getCode()).
     */
    public String getCode() {
        return code;
    }
}
