/*
 * Gson-mapped reply holding the secret_signature and secret values of the no-argument
 * deleteAccountRequest call. Both fields have setters as well as getters, so an instance can also
 * be built or altered in code.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class DeleteAccountRequestResult extends AbstractMessage {
    @SerializedName("secret_signature")
    @Expose
    private String secretSignature;
    @SerializedName("secret")
    @Expose
    private String secret;


    public String getSecretSignature() {
        return secretSignature;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecretSignature(String secretSignature) {
        this.secretSignature = secretSignature;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
