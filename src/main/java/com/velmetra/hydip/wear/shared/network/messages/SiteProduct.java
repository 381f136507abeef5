/*
 * Describes a product sold at a site: its name, price, colour, integer code and a nested
 * ProductLimit. Objects come from JSON, from the two-field constructor or from the copy
 * constructor, and most fields have setters. getPriceDisplay formats the price through Formats,
 * while getPriceBy1K returns the price divided by 1000.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.hydip.wear.shared.common.Formats;

public class SiteProduct extends AbstractMessage {

    @SerializedName("product_name")
    @Expose
    private String productName;

    @SerializedName("price")
    @Expose
    private Double price;

    @SerializedName("limit")
    @Expose
    private ProductLimit limit;

    @SerializedName("product_code")
    @Expose
    private Integer productCode;

    @SerializedName("product_colour")
    @Expose
    private String productColour;


    /**
     * Leaves every field null.
     */
    public SiteProduct(){

    }

    public SiteProduct(String productName,
                     Double price){
        this.productName = productName;
        this.price = price;
    }

    /**
     * Copies each field, but the copy and the source refer to the same ProductLimit object.
     */
    public SiteProduct(SiteProduct product){
        this.productName = product.productName;
        this.price = product.price;
        this.limit = product.limit;
        this.productCode = product.productCode;
        this.productColour = product.productColour;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Double getPrice() {
        return price;
    }

    /**
     * Unboxes price, so price must not be null; a price of 1500.0 returns 1.5.
     */
    public Double getPriceBy1K() {
        return price / 1000;
    }

    /**
     * Returns an empty string rather than null when price is missing, unlike the display methods
     * of PriceInfo.
     */
    public String getPriceDisplay() {
        if(price == null)
            return "";

        return Formats.getPriceDisplayStandard(price);
    }

    public Integer getProductCode() {
        return productCode;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public ProductLimit getLimit() {
        return limit;
    }

    public void setProductCode(Integer productCode) {
        this.productCode = productCode;
    }

    public String getProductColour() {
        return productColour;
    }

    public void setProductColour(String productColour) {
        this.productColour = productColour;
    }
}
