/*
 * Holds one answer to a survey question, pairing the question id with the answer value as public
 * strings that callers set directly.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class SurveyAnswer extends AbstractMessage {


    @SerializedName("question_id")
    @Expose
    public String questionId;

    @SerializedName("value")
    @Expose
    public String value;

}
