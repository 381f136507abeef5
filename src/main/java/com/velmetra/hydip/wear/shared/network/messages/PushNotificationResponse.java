/*
 * Reads back a push-notification registration record: its numeric id, client type, registration
 * id, name, creation date and driver number. All of them are exposed through getters only.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class PushNotificationResponse extends AbstractMessage {

    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * The JSON key "type" is stored in clientType, which getClientType returns.
     */
    @SerializedName("type")
    @Expose
    private String clientType;
    @SerializedName("registration_id")
    @Expose
    private String registrationId;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Kept as the raw JSON string; no date parsing happens here.
     */
    @SerializedName("date_created")
    @Expose
    private String dateCreated;
    @SerializedName("driver")
    @Expose
    private Integer driver;

    public Integer getId() {
        return id;
    }

    public Integer getDriver() {
        return driver;
    }

    public String getName() {
        return name;
    }


    public String getRegistrationId() {
        return registrationId;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getClientType() {
        return clientType;
    }
}
