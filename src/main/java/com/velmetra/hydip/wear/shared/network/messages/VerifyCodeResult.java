/*
 * Holds a verification reply mapped from JSON: whether a campaign code was applied, a result
 * string, a new-driver flag, and a token read from the "token" key and exposed as getAuthToken.
 * The Boolean fields are boxed, so a getter returns null when its key was absent, and callers must
 * check for null before unboxing.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class VerifyCodeResult extends AbstractMessage {

    @Expose
    @SerializedName("campaign_code_applied")
    private Boolean campaignCodeApplied;

    @Expose
    @SerializedName("code_application_result")
    private String codeApplicationResult;

    @Expose
    @SerializedName("new_driver")
    private Boolean newDriver;

    @Expose
    @SerializedName("token")
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public Boolean getCampaignCodeApplied() {
        return campaignCodeApplied;
    }

    public Boolean getNewDriver() {
        return newDriver;
    }

    public String getCodeApplicationResult() {
        return codeApplicationResult;
    }
}
