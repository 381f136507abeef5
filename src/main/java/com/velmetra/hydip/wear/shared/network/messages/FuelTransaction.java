/*
 * Holds one fuel transaction together with its site, hose, card, tax info, payment status and
 * transaction data, plus two time strings as the server sent them. Only local_time is parsed here.
 * getFormattedLocalTime turns it into a Joda DateTime in the device's default zone, or null when
 * the string is missing or cannot be parsed. Both formatters are static and shared by all
 * instances.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class FuelTransaction extends AbstractMessage {
    /**
     * Date and time pattern with no zone offset.
     */
    private static DateTimeFormatter patternFormat = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
            .toFormatter();

    /**
     * The trailing Z requires a numeric offset such as "+0100" after the seconds.
     */
    private static DateTimeFormatter patternLocalFormat = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm:ssZ")
            .toFormatter();

    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("site")
    private FuelSite site;

    @Expose
    @SerializedName("hose")
    private FuelHose hose;

    @Expose
    @SerializedName("date")
    private String date;

    @Expose
    @SerializedName("local_time")
    private String localTimeString;

    @Expose
    @SerializedName("transaction")
    private TransactionData transaction;


    @Expose
    @SerializedName("card")
    private DriverCard card;

    @Expose
    @SerializedName("tax_info")
    private TaxInfo taxInfo;

    @Expose
    @SerializedName("status")
    private PaymentStatus status;

    public String getUid() {
        return uid;
    }

    public TransactionData getTransaction() {
        return transaction;
    }

    public FuelHose getHose() {
        return hose;
    }

    public FuelSite getSite() {
        return site;
    }

    public DriverCard getCard() {
        return card;
    }

    public String getDate() {
        return date;
    }

    public PaymentStatus getStatus() {
        return status;
    }

    public TaxInfo getTaxInfo() {
        return taxInfo;
    }

    public String getLocalTimeString() {
        return localTimeString;
    }

    /**
     * First strips every whitespace character, so an offset set off by a space still matches the Z
     * pattern. Parsing with withZone(UTC) takes the instant from the offset in the string and
     * expresses the result in UTC. toDateTime then moves it to the default zone without changing
     * the instant. For example, "…T10:00:00 +0100" becomes "…T10:00:00+0100", which is 09:00 UTC
     * and is then shown in local time.
     */
    public DateTime getFormattedLocalTime() {
        String timeStr = getLocalTimeString();
        if(timeStr != null) {
            timeStr = timeStr.replaceAll("\\s", "");
            try {
                DateTime dateTimeResult = patternLocalFormat.withZone(DateTimeZone.UTC).parseDateTime(timeStr);
                return dateTimeResult.toDateTime(DateTimeZone.getDefault());
            } catch (Exception e) {
                // A failed parse is logged and falls through to return null, so callers must
                // handle null.
                Log.e(getClass().getName(), e.getMessage());
            }
            return null;
        }
        return null;
    }
}
