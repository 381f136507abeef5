/*
 * Wrapper for a response whose payload sits under the JSON key "result", typed by ResponseType.
 */
package com.velmetra.dataplicity.core.network.ws.messages;

import com.google.gson.annotations.SerializedName;

public class GenericResult<ResponseType> {
    @SerializedName("result")
    protected ResponseType result;

    public ResponseType getResult() {
        return result;
    }
}
