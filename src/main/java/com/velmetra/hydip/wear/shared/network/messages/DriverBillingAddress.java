/*
 * Gson-mapped message holding one billing address. Each field carries @Expose and @SerializedName,
 * so it is read from and written to the snake_case JSON key shown. All fields are boxed types or
 * strings, so a key absent from the JSON leaves its field null rather than a default. isBusiness
 * is the only method with logic; the rest are plain accessors.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

/**
 * A billing address of the driver, personal (first and last name) or business (company name and
 * tax number). At most one of the driver's addresses is the default.
 */
public class DriverBillingAddress extends AbstractMessage {
    /**
     * Address type codes, as DriverCard.CARD_TYPE_*.
     */
    public static final Integer ADDRESS_TYPE_PERSONAL = 0;
    public static final Integer ADDRESS_TYPE_BUSINESS = 1;

    @Expose
    @SerializedName("uid")
    private String uid;
    /**
     * Expected to hold ADDRESS_TYPE_PERSONAL or ADDRESS_TYPE_BUSINESS, but any integer or null
     * deserialises unchecked.
     */
    @Expose
    @SerializedName("address_type")
    private Integer addressType;
    @Expose
    @SerializedName("street_address")
    private String streetAddress;
    @Expose
    @SerializedName("apartment_no")
    private String apartmentNo;
    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("postcode")
    private String postcode;
    /**
     * Nothing here ties the company and tax fields, or the name fields below, to the address type;
     * either set may be filled or null whatever the type.
     */
    @Expose
    @SerializedName("company_name")
    private String companyName;
    @Expose
    @SerializedName("tax_number")
    private String taxNumber;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    @Expose
    @SerializedName("default")
    private Boolean defaultAddress;

    /**
     * Compares by value with equals, so a null or unknown type returns false rather than throwing;
     * for example, 1 gives true, while 0 or null gives false.
     */
    public boolean isBusiness() {
        return ADDRESS_TYPE_BUSINESS.equals(addressType);
    }

    public Integer getAddressType() {
        return addressType;
    }

    public void setAddressType(Integer addressType) {
        this.addressType = addressType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getApartmentNo() {
        return apartmentNo;
    }

    public void setApartmentNo(String apartmentNo) {
        this.apartmentNo = apartmentNo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * May be null when the key was absent, and unboxing it directly, as in if
     * (getDefaultAddress()), would throw NullPointerException.
     */
    public Boolean getDefaultAddress() {
        return defaultAddress;
    }

    public void setDefaultAddress(Boolean defaultAddress) {
        this.defaultAddress = defaultAddress;
    }
}
