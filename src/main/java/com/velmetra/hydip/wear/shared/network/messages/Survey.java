package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.List;

/**
 * A pushed survey: its id, to send the answers to, and its questions in order.
 */
public class Survey extends AbstractMessage {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("questions")
    private List<SurveyQuestion> questions;

    /**
     * Gson leaves both fields null when the payload lacks them.
     */
    public Integer getId() {
        return id;
    }

    public List<SurveyQuestion> getQuestions() {
        return questions;
    }
}
