/*
 * Holds one page of surveys: the total count, the page size, the current page number and the
 * Survey items on that page.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.ArrayList;

public class SurveyResponse extends AbstractMessage {


    @SerializedName("count")
    @Expose
    private Integer count;
    @SerializedName("page_size")
    @Expose
    private Integer pageSize;
    @SerializedName("current_page")
    @Expose
    private Integer currentPage;
    /**
     * Null when the JSON has no "results" key; getResults returns this same list.
     */
    @SerializedName("results")
    @Expose
    private ArrayList<Survey> results;

    public Integer getCount() {
        return count;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public ArrayList<Survey> getResults() {
        return results;
    }
}
