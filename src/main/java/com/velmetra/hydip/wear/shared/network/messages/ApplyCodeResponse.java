/*
 * Holds the server's reply to applying a discount or campaign code and reduces its two fields to
 * one of the int DISCOUNT_CODE_RESULT constants. resolveLoginResponse applies the same mapping to
 * a VerifyCodeResult by copying its fields into a fresh instance.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class ApplyCodeResponse extends AbstractMessage {
    @SerializedName("code_application_result")
    @Expose
    private String codeApplicationResult; // "already_applied", "invalid", "expired"
    @SerializedName("campaign_code_applied")
    @Expose
    private Boolean campaignCodeApplied;

    /**
     * getResolvedStatus only produces OK, ALREADY, ERROR, INVALID or EXPIRED, never NONE.
     */
    public static final int DISCOUNT_CODE_RESULT_NONE = 0;
    public static final int DISCOUNT_CODE_RESULT_OK = 1;
    public static final int DISCOUNT_CODE_RESULT_ALREADY = 2;
    public static final int DISCOUNT_CODE_RESULT_ERROR = 3;
    public static final int DISCOUNT_CODE_RESULT_INVALID = 4;
    public static final int DISCOUNT_CODE_RESULT_EXPIRED = 5;


    public Boolean getCampaignCodeApplied() {
        return campaignCodeApplied;
    }


    public String getCodeApplicationResult() {
        return codeApplicationResult;
    }

    /**
     * Builds a throwaway instance so that the login path shares the mapping in getResolvedStatus.
     * A null result throws NullPointerException at the first getter.
     */
    public static int resolveLoginResponse(VerifyCodeResult result) {
        ApplyCodeResponse codeResponse = new ApplyCodeResponse();
        codeResponse.codeApplicationResult = result.getCodeApplicationResult();
        codeResponse.campaignCodeApplied = result.getCampaignCodeApplied();
        return codeResponse.getResolvedStatus();
    }


    /**
     * Starts at ERROR and moves to OK only when campaignCodeApplied is true. A recognised
     * codeApplicationResult then overrides that. For example, a true flag with "expired" yields
     * EXPIRED (5), while a null flag with an unrecognised string stays ERROR (3).
     */
    public int getResolvedStatus() {
        int result = DISCOUNT_CODE_RESULT_ERROR;
        if (campaignCodeApplied != null && campaignCodeApplied) {
            result = DISCOUNT_CODE_RESULT_OK;
        }

        if (codeApplicationResult != null) {
            if (codeApplicationResult.equals("expired")) {
                result = DISCOUNT_CODE_RESULT_EXPIRED;
            }
            else if (codeApplicationResult.equals("invalid")) {
                result = DISCOUNT_CODE_RESULT_INVALID;
            }
            else if (codeApplicationResult.equals("already_applied")) {
                result = DISCOUNT_CODE_RESULT_ALREADY;
            }
        }

        return result;
    }
}
