/*
 * Holds what comes back after answers are sent: the survey id, the response id and the creation
 * time as a raw string, all in public fields.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class SurveyAnswerResponse extends AbstractMessage {

    @SerializedName("survey_id")
    @Expose
    public Integer surveyId;

    @SerializedName("response_id")
    @Expose
    public Integer responseId;

    @SerializedName("created_at")
    @Expose
    public String createdAt;

}
