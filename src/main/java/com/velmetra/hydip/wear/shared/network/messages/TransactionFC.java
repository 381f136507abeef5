/*
 * Maps one transaction record from JSON with Gson: totals, price per volume, product, site, tax,
 * payments and a timestamp kept as text. Two readers turn that text into a Joda DateTime through
 * one shared pattern formatter. getDatetime reads it in the device's default zone and lets parse
 * errors propagate. getFormattedLocalTime strips whitespace, reads the text as UTC, converts it to
 * the default zone and returns null on failure. A logo bitmap, product colour and product name can
 * be set after parsing.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class TransactionFC extends AbstractMessage {

    /**
     * The pattern has no zone or offset, so the zone comes from the formatter that does the
     * parsing. Joda formatters are immutable, so the withZone call below returns a copy and leaves
     * this shared instance unchanged.
     */
    private static DateTimeFormatter dateFormat = new DateTimeFormatterBuilder()
                .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
                .toFormatter();

    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("gross_value")
    private Double grossValue;

    @Expose
    @SerializedName("merchant_id")
    private String merchantId;

    @Expose
    @SerializedName("payments")
    private List<PaymentFC> payments;

    @Expose
    @SerializedName("price_per_volume")
    private Double pricePerVolume;

    @Expose
    @SerializedName("product_code")
    private Integer productCode;

    @Expose
    @SerializedName("site_address")
    private String siteAddress;

    @Expose
    @SerializedName("timestamp")
    private String timestamp;

    @Expose
    @SerializedName("volume")
    private Double volume;

    @Expose
    @SerializedName("tax_info")
    private TaxFC tax;

    @Expose
    @SerializedName("site")
    private SiteFC site;

    private Bitmap logoBitmap;

    @Expose
    @SerializedName("product_colour")
    private String productColour;

    @Expose
    @SerializedName("product_name")
    private String productName;

    @Expose
    @SerializedName("discount_cpl")
    private Double discountCpl;

    /**
     * Starts at 0.0, so it reads as 0.0 rather than null when nothing assigns it; discountCpl, by
     * contrast, starts as null.
     */
    @Expose
    @SerializedName("discount_total")
    private Double discountTotal = 0.0;



    /**
     * Nothing here catches errors, so text that does not match the pattern, such as text with
     * stray whitespace, makes Joda throw IllegalArgumentException to the caller.
     * getFormattedLocalTime is the tolerant variant.
     */
    public DateTime getDatetime() {
        if (timestamp == null) return null;
        return dateFormat.parseDateTime(timestamp);
    }

    public Double getGrossValue() {
        return grossValue;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public List<PaymentFC> getPayments() {
        return payments;
    }

    public Double getPricePerVolume() {
        return pricePerVolume;
    }

    public Integer getProductCode() {
        return productCode;
    }

    public String getSiteAddress() {
        return siteAddress;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUid() {
        return uid;
    }

    public Double getVolume() {
        return volume;
    }

    public TaxFC getTax() {
        return tax;
    }

    public SiteFC getSite() {
        return site;
    }

    public Bitmap getLogoBitmap() {
        return logoBitmap;
    }

    public void setLogoBitmap(Bitmap logoBitmap) {
        this.logoBitmap = logoBitmap;
    }

    public String getProductColour() {
        return productColour;
    }

    public void setProductColour(String productColour) {
        this.productColour = productColour;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Double getDiscountCpl() {
        return discountCpl;
    }

    public Double getDiscountTotal() {
        return discountTotal;
    }

    /**
     * Worked case: a timestamp reading 10:00 is taken as 10:00 UTC and, on a device set to UTC+10,
     * is returned as 20:00 in that zone. The instant itself does not change.
     */
    public DateTime getFormattedLocalTime() {
        if (timestamp == null) return null;

        // \\s matches spaces, tabs and line breaks anywhere in the string, so a value padded with
        // a space before the time still matches the pattern.
        String value = timestamp.replaceAll("\\s","");

        try {
            return dateFormat
                        .withZone(DateTimeZone.UTC)
                        .parseDateTime(value)
                        .toDateTime(DateTimeZone.getDefault());
        } catch (Exception e) {
            // Any exception is logged under the class name and swallowed, and control falls
            // through to the null return below.
            Log.e(this.getClass().getName(), e.getMessage());
        }

        return null;
    }
}
