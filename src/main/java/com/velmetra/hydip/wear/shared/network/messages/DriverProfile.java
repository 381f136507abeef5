package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.List;

/**
 * The driver's profile as profile/ returns it. A PATCH carries only the non-null fields, so
 * callers nullify() a cached copy and set what they mean to change.
 */
public class DriverProfile extends AbstractMessage {
    /**
     * Every field is boxed or a reference so that null can mean "not sent" in a partial update.
     */
    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("telephone")
    private String phoneNumber;
    /**
     * Boxed so that null (leave unchanged) differs from false (turn off).
     */
    @Expose
    @SerializedName("push_notifications_enabled")
    private Boolean pushNotificationsEnabled;
    /**
     * Uuids of the payment profiles the driver filters sites by.
     */
    @Expose
    @SerializedName("vehicle_types")
    private List<String> vehicleTypes;
    /**
     * The default purchase amount in currency units, a decimal string such as "50.00".
     */
    @Expose
    @SerializedName("value_limit")
    private String valueLimit;
    @Expose
    @SerializedName("value_limit_choices")
    private List<PriceTierFC> valueLimitChoices;

    /**
     * Clears every field, so a following update sends only what is set afterwards.
     */
    public void nullify() {
        // Any field added to the class must be cleared here too, or it rides along in every
        // partial update.
        firstName = null;
        lastName = null;
        email = null;
        phoneNumber = null;
        pushNotificationsEnabled = null;
        vehicleTypes = null;
        valueLimit = null;
        valueLimitChoices = null;
    }

    /**
     * Clears the fields the server sets itself (the phone, and the value limit with its choices,
     * which change through PUT), before the whole profile is sent back.
     */
    public void clearToSend() {
        // The names, email, push flag and vehicle types are kept, because they are the ones sent
        // back.
        phoneNumber = null;
        valueLimit = null;
        valueLimitChoices = null;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * No setter: the phone only ever arrives from the server.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Boolean getPushNotificationsEnabled() {
        return pushNotificationsEnabled;
    }

    public void setPushNotificationsEnabled(Boolean pushNotificationsEnabled) {
        this.pushNotificationsEnabled = pushNotificationsEnabled;
    }

    public List<String> getVehicleTypes() {
        return vehicleTypes;
    }

    public void setVehicleTypes(List<String> vehicleTypes) {
        this.vehicleTypes = vehicleTypes;
    }

    public List<PriceTierFC> getValueLimitChoices() {
        return valueLimitChoices;
    }

    /**
     * The value limit as a number, or null when none is set.
     */
    public Double getValueLimitDouble() {
        // E.g. "50.00" gives 50.0. Text that isn't a number throws NumberFormatException.
        return valueLimit == null ? null : Double.valueOf(valueLimit);
    }
}
