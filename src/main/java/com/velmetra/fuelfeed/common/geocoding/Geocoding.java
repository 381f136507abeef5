/*
 * Gson root model of a geocoding response, holding the "results" list. When that key is absent,
 * the initialized list stays empty rather than null.
 */
package com.velmetra.fuelfeed.common.geocoding;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.ArrayList;
import java.util.List;

public class Geocoding extends AbstractMessage {

    @Expose
    @SerializedName("results")
    private List<GeocodingResult> results = new ArrayList<>();

    public List<GeocodingResult> getResults() {
        return results;
    }
}
