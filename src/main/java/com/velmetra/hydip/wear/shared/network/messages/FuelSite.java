/*
 * Describes one fuel site as the JSON gives it: identity, coordinates, radius, hose and product
 * lists, payment profile, time zone, code, provider and network logo. It also holds fields without
 * @Expose or @SerializedName: a distance and Google Maps Circle and Marker objects. Other code
 * fills these through the setters and the public distance field. Equality rests on uid alone, and
 * toString gives only the name. hasCoords and hasHoses let callers check for null or empty data
 * before they use it.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.List;

public class FuelSite extends AbstractMessage {
    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("merchant_id")
    private String merchantId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("latitude")
    private Double latitude;

    @Expose
    @SerializedName("longitude")
    private Double longitude;

    @Expose
    @SerializedName("location")
    private String location;

    @Expose
    @SerializedName("hoses")
    private List<FuelHose> hoses;

    @Expose
    @SerializedName("products")
    private List<SiteProduct> products;

    @Expose
    @SerializedName("public")
    private Boolean publicSite;

    @Expose
    @SerializedName("radius")
    private Double radius;

    @Expose
    @SerializedName("payment_profile")
    public PaymentProfile paymentProfile;

    @Expose
    @SerializedName("timezone")
    public String timeZone;

    @Expose
    @SerializedName("code")
    public String siteCode;

    @Expose
    @SerializedName("fuel_provider")
    public String fuelProvider;


    @Expose
    @SerializedName("network_logo")
    public String networkLogo;

    /**
     * The JSON key is camelCase, unlike the other keys. When Gson builds the object through the
     * class's no-arg constructor, this initializer runs, so the value stays 0 if the key is
     * missing.
     */
    @Expose
    @SerializedName("currentHose")
    public Integer currentHose = 0;
    /**
     * No annotation, so this is client-side state set by other code. It is null until that code
     * sets it.
     */
    public Float distance;

    /**
     * Map objects tied to this site. They are plain references that the setters store and the
     * getters return.
     */
    private Circle circle;
    private Marker mapMarker;
    /**
     * Three separate markers are kept: normal, selected and in range. Each has its own getter and
     * setter.
     */
    private Marker selectedMapMarker;
    private Marker inRangeMapMarker;


    public String getMerchantId() {
        return merchantId;
    }

    public String getUid() {
        return uid;
    }

    public List<FuelHose> getHoses() {
        return hoses;
    }

    public String getName() {
        return name;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    /**
     * True only when both coordinates are present. Check it before unboxing getLatitude or
     * getLongitude into a double, because unboxing a null throws NullPointerException.
     */
    public boolean hasCoords() {
        return (latitude != null && longitude != null);
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getLocation() {
        return location;
    }

    public List<SiteProduct> getProducts() {
        return products;
    }

    public Boolean getPublicSite() {
        return publicSite;
    }

    public void setPublicSite(Boolean publicSite) {
        this.publicSite = publicSite;
    }


    public PaymentProfile getPaymentProfile() {
        return paymentProfile;
    }


    public void setPaymentProfile(PaymentProfile paymentProfile) {
        this.paymentProfile = paymentProfile;
    }

    /**
     * Works like FuelHose.equals: a site whose uid is null matches no site.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof FuelSite) {
            FuelSite site = (FuelSite) obj;
            if(uid == null) {
                return false;
            }
            return uid.equals(site.getUid());
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    public Circle getCircle() {
        return circle;
    }

    public void setCircle(Circle circle) {
        this.circle = circle;
    }

    public Marker getMapMarker() {
        return mapMarker;
    }

    public void setMapMarker(Marker mapMarker) {
        this.mapMarker = mapMarker;
    }

    public Marker getSelectedMapMarker() {
        return selectedMapMarker;
    }

    public void setSelectedMapMarker(Marker selectedMapMarker) {
        this.selectedMapMarker = selectedMapMarker;
    }

    /**
     * False for a null list as well as an empty one.
     */
    public boolean hasHoses() {
        return hoses != null && !hoses.isEmpty();
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public Marker getInRangeMapMarker() {
        return inRangeMapMarker;
    }

    public void setInRangeMapMarker(Marker inRangeMapMarker) {
        this.inRangeMapMarker = inRangeMapMarker;
    }

    public String getFuelProvider() {
        return fuelProvider;
    }

    public String getNetworkLogo() {
        return networkLogo;
    }
}
