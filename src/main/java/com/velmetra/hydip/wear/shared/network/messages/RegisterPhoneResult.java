/*
 * Receives the two strings returned when a phone is registered, the secret signature and the
 * signed telephone value, and exposes them read-only.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class RegisterPhoneResult extends AbstractMessage {

    /**
     * The class has no setters, so only deserialization sets this field and signedTelephone.
     */
    @SerializedName("secret_signature")
    @Expose
    private String secretSignature;
    @SerializedName("signed_telephone")
    @Expose
    private String signedTelephone;

    public String getSecretSignature() {
        return secretSignature;
    }

    public String getSignedTelephone() {
        return signedTelephone;
    }

}
