/*
 * Gson model for one address component of a geocoding result. It reads the long and short names
 * and a raw, untyped list of type tags from the "long_name", "short_name" and "types" keys, and
 * exposes them only through getters.
 */
package com.velmetra.fuelfeed.common.geocoding;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class AddressComponents extends AbstractMessage implements Serializable {

    @Expose
    @SerializedName("long_name")
    private String longName;

    @Expose
    @SerializedName("short_name")
    private String shortName;

    @Expose
    @SerializedName("types")
    private ArrayList types;


    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }

    public ArrayList getTypes() {
        return types;
    }
}
