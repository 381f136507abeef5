/*
 * Describes one hose at a fuel site: its uid, display name, index, product, product code and
 * colour, and a status string. Equality and the hash code both rest on uid alone, so lists and
 * sets treat two hoses with the same uid as one, whatever their other fields hold. copy builds a
 * separate instance from selected fields, leaving the original untouched.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class FuelHose extends AbstractMessage {
    /**
     * Values for the status field. It is a free string, so the server may send other values too.
     */
    public static final String STATUS_FREE = "free";
    public static final String STATUS_BUSY = "busy";
    public static final String STATUS_OFFLINE = "offline";

    public static final String STATUS_UNKNOWN = "unknown";

    @Expose
    @SerializedName("uid")
    private String uid;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("index")
    private Integer index;
    @Expose
    @SerializedName("product")
    private String product;
    @Expose
    @SerializedName("product_code")
    private Integer productCode;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("product_colour")
    private String productColour;

    public Integer getIndex() {
        return index;
    }

    /**
     * Copies six fields into a new hose. status is not copied and stays null in the copy. The
     * copied values are Strings and Integers, which cannot be changed in place, so the copy cannot
     * alter the original.
     */
    public FuelHose copy() {
        FuelHose copy = new FuelHose();
        copy.index = this.index;
        copy.name = this.name;
        copy.product = this.product;
        copy.uid = this.uid;
        copy.productCode = this.productCode;
        copy.productColour = this.productColour;
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        // A non-hose object gives false. So does this hose when its uid is null, so a hose without
        // a uid never matches in contains or indexOf.
        if(obj instanceof FuelHose) {
            FuelHose hose = (FuelHose) obj;
            if(uid == null) {
                return false;
            }
            // When the other hose's uid is null, String.equals(null) gives false.
            return uid.equals(hose.getUid());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Follows equals, which uses uid alone
        return uid != null ? uid.hashCode() : 0;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getProduct() {
        return product;
    }

    public Integer getProductCode() {
        return productCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProductColour() {
        return productColour;
    }
}
