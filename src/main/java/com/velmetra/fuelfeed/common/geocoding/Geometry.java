/*
 * Gson model for a result's geometry, holding the coordinates and a location-type string. The type
 * is read only from the camelCase key "locationType", so a response without that exact key leaves
 * it null.
 */
package com.velmetra.fuelfeed.common.geocoding;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.io.Serializable;

public class Geometry extends AbstractMessage implements Serializable {

    @Expose
    @SerializedName("location")
    private GeocodedLocation location;

    @Expose
    @SerializedName("locationType")
    private String locationType;


    public GeocodedLocation getLocation() {
        return location;
    }

    public String getLocationType() {
        return locationType;
    }
}
