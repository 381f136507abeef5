/*
 * Gson message that sends the device's push token under registration_id, with type preset to
 * "android".
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

/**
 * Registers this device's push token with the server; the fields mirror PushNotificationResponse.
 */
public class PushNotificationMessage extends AbstractMessage {
    @Expose
    @SerializedName("registration_id")
    private String registrationToken;
    /**
     * No setter exists, so every instance is sent with this value.
     */
    @Expose
    @SerializedName("type")
    private String clientType = "android";

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }
}
