/*
 * Wraps the list of SurveyAnswer items sent under the JSON key "answers".
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.ArrayList;

public class SurveyAnswers extends AbstractMessage {

    /**
     * Starts as an empty list, so callers can add answers without a null check; JSON that contains
     * "answers" replaces this list.
     */
    @SerializedName("answers")
    @Expose
    public ArrayList<SurveyAnswer> answers = new ArrayList<>();

}
