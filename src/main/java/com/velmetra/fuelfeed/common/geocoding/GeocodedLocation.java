/*
 * Gson model for a geocoded point. It keeps latitude and longitude as Number and converts them to
 * a maps LatLng lazily, on the first request.
 */
package com.velmetra.fuelfeed.common.geocoding;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.io.Serializable;

public class GeocodedLocation extends AbstractMessage implements Serializable {

    @Expose
    @SerializedName("lat")
    private Number lat;

    @Expose
    @SerializedName("lng")
    private Number lng;

    /**
     * Transient, so it is skipped by both Java serialization and Gson and is rebuilt after
     * deserialization.
     */
    private transient LatLng formattedCoords;

    public Number getLat() {
        return lat;
    }

    public Number getLng() {
        return lng;
    }

    public LatLng getFormattedCoords() {
        if(formattedCoords==null) {
            // Throws NullPointerException if either coordinate was missing from the JSON.
            formattedCoords = new LatLng(lat.doubleValue(), lng.doubleValue());
        }
        return formattedCoords;
    }
}
