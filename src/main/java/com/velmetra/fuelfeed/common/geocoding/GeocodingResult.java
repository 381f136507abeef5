/*
 * Gson model for one geocoding result: its address components, formatted address, geometry
 * carrying the location, and type tags. The two lists stay empty when their keys are absent, while
 * the string and geometry stay null.
 */
package com.velmetra.fuelfeed.common.geocoding;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class GeocodingResult extends AbstractMessage implements Serializable {

    @Expose
    @SerializedName("address_components")
    private ArrayList<AddressComponents> addressComponents = new ArrayList<>();

    @Expose
    @SerializedName("formatted_address")
    private String formattedAddress;

    @Expose
    @SerializedName("geometry")
    private Geometry geometry;

    @Expose
    @SerializedName("types")
    private ArrayList<String> types = new ArrayList<>();


    public ArrayList<AddressComponents> getAddressComponents() {
        return addressComponents;
    }

    /**
     * DataplicityGeocoder takes this value from the first result as the address text.
     */
    public String getFormattedAddress() {
        return formattedAddress;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public ArrayList<String> getTypes() {
        return types;
    }
}
