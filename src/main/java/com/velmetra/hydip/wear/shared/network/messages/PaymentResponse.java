/*
 * Carries the result of a payment request: its uid, hose and site ids, status, value, an error
 * code and message, and a nested hose object. The STATUS_ strings name the payment states, and
 * resolveStatusResource turns one of them into the string resource shown on a receipt. Only the
 * hose object has a setter, so every other field keeps the value it had when deserialized.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.hydip.wear.shared.R;

public class PaymentResponse extends AbstractMessage {

    /**
     * The six status strings matched by resolveStatusResource.
     */
    public static final String STATUS_UNINITIALISED = "uninitialised";
    public static final String STATUS_AWAITING_DEVICE = "awaiting_device";
    public static final String STATUS_AWAITING_FUEL = "awaiting_fuel";
    public static final String STATUS_DENIED = "denied";
    public static final String STATUS_PAID = "paid";
    public static final String STATUS_REFUNDED = "refunded";

    @SerializedName("uid")
    @Expose
    private String uid;
    @SerializedName("hose")
    @Expose
    private String hoseId;
    @SerializedName("site")
    @Expose
    private String siteId;
    /**
     * Typed as PaymentStatus rather than String, so it cannot be passed to resolveStatusResource
     * as it is.
     */
    @SerializedName("status")
    @Expose
    private PaymentStatus status;
    /**
     * Payment amount as a boxed Double; it is null when the JSON omits "value".
     */
    @SerializedName("value")
    @Expose
    private Double value;
    @SerializedName("error")
    @Expose
    private String error;
    @SerializedName("message")
    @Expose
    private String errorMessage;
    /**
     * Callers can attach a hose object with setHoseObject after the response arrives.
     */
    @SerializedName("hose_object")
    @Expose
    private FuelHose hoseObject;


    // Maps a status string to its string resource, or 0 if the status is unknown.
    public static int resolveStatusResource(String status){
        // Calls equals on the constant, so a null status falls through every branch and returns 0
        // without throwing. Matching is case-sensitive: "paid" gives receipt_status_paid, but
        // "PAID" gives 0.
        if(STATUS_AWAITING_DEVICE.equals(status)){
            return R.string.receipt_status_awaiting_device;
        } else if(STATUS_AWAITING_FUEL.equals(status)){
            return R.string.receipt_status_awaiting_fuel;
        } else if(STATUS_DENIED.equals(status)){
            return R.string.receipt_status_denied;
        } else if(STATUS_PAID.equals(status)){
            return R.string.receipt_status_paid;
        } else if(STATUS_REFUNDED.equals(status)){
            return R.string.receipt_status_refunded;
        } else if(STATUS_UNINITIALISED.equals(status)){
            return R.string.receipt_status_uninitialized;
        }

        return 0;
    }

    public String getUid() {
        return uid;
    }

    public String getHoseId() {
        return hoseId;
    }

    public String getSiteId() {
        return siteId;
    }

    public PaymentStatus getStatus() {
        return status;
    }

    public Double getValue() {
        return value;
    }

    public FuelHose getHoseObject() {
        return hoseObject;
    }

    public void setHoseObject(FuelHose hoseObject) {
        this.hoseObject = hoseObject;
    }

    public String getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
