/*
 * Describes one fuel merchant (uid, name and logo URL) with public fields and matching accessors.
 * Two merchants are equal when their uids are equal.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.Objects;

public class FuelMerchant extends AbstractMessage {
    /**
     * A uid-shaped string constant, "-1".
     */
    public static final String ALL_MERCHANTS = "-1";
    @Expose
    @SerializedName("uid")
    public String uid;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("logo")
    public String logoUrl;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    @Override
    public boolean equals(Object obj) {
        // Objects.equals counts two null uids as equal, so two merchants without uids match each
        // other.
        if(obj instanceof FuelMerchant) {
            return Objects.equals(this.uid, ((FuelMerchant)obj).uid);
        }
        return false;
    }
}
