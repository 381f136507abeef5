/*
 * Generic mutable pair whose two public fields serialize under the JSON keys "x" and "y" through
 * Gson's SerializedName.
 */
package com.velmetra.fuelfeed.common.basic;

import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class Tuple<X, Y> extends AbstractMessage {
    @SerializedName("x") public X x;
    @SerializedName("y") public Y y;

    public Tuple(X x, Y y) {
        this.x = x;
        this.y = y;
    }
}
