/*
 * Groups two ProductLimitData blocks for a product: the daily limit and what remains of it, each
 * with an amount and a volume.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class ProductLimit extends AbstractMessage {

    @SerializedName("daily")
    @Expose
    private ProductLimitData daily;
    /**
     * Null when the JSON has no "remaining" object.
     */
    @SerializedName("remaining")
    @Expose
    private ProductLimitData remaining;

    public ProductLimitData getDaily() {
        return daily;
    }

    public ProductLimitData getRemaining() {
        return remaining;
    }

}
