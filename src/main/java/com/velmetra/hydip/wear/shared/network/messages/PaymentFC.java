/*
 * Holds one payment record: an amount, a separate fee amount, card details and a status string,
 * all read-only after Gson fills them.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class PaymentFC extends AbstractMessage {
    @Expose
    @SerializedName("amount")
    private Double amount;

    @Expose
    @SerializedName("fuelcharge_fee")
    private Double fuelchargeFee;

    @Expose
    @SerializedName("card_details")
    private CardFC cardDetails;

    @Expose
    @SerializedName("status")
    private String status;

    public Double getAmount() {
        return amount;
    }

    public Double getFuelchargeFee() {
        return fuelchargeFee;
    }

    public CardFC getCardDetails() {
        return cardDetails;
    }

    public String getStatus() {
        return status;
    }
}
