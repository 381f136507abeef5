/*
 * Holds one driver vehicle as Gson maps it to and from JSON, with each field bound to its key
 * through @SerializedName. The type and fuel fields are plain Integers, and no code here converts
 * them to or from the constants and the nested enum. Callers compare the values themselves. Apart
 * from getters, the name, type, fuel and registration fields have setters, and clearToSend empties
 * the uid before the object is sent.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

public class DriverVehicle extends AbstractMessage {
    /**
     * Codes 0 to 2 for vehicleType.
     */
    public static final int VEHICLE_TYPE_CAR = 0;
    public static final int VEHICLE_TYPE_BOAT = 1;
    public static final int VEHICLE_TYPE_PLANE = 2;

    @Expose
    @SerializedName("uid")
    private String vehicleUid;

    @Expose
    @SerializedName("name")
    private String vehicleName;
    @Expose
    @SerializedName("type")
    private Integer vehicleType;
    @Expose
    @SerializedName("fuel_type")
    private Integer fuelType;
    @Expose
    @SerializedName("registration_number")
    private String registrationNumber;

    public String getVehicleUid() {
        return vehicleUid;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public Integer getVehicleType() {
        return vehicleType;
    }

    public Integer getFuelType() {
        return fuelType;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    /**
     * Only the uid is cleared. With Gson's default settings a null field is left out of the
     * output, so the sent message then has no "uid" key.
     */
    public void clearToSend() {
        vehicleUid = null;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public void setVehicleType(Integer vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setFuelType(Integer fuelType) {
        this.fuelType = fuelType;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    /**
     * Pairs each fuel code with a display label. Codes run from 1 to 13 in declaration order, so
     * intValue is ordinal() + 1. For example, FUEL_JET_A1 gives 11 and "Jet A1".
     */
    public enum FuelType {
        FUEL_WATER(1, "Water"),
        FUEL_DIESEL(2, "Diesel"),
        FUEL_PULP (3, "PULP"),
        FUEL_ULP (4, "ULP"),
        FUEL_LP(5, "LP"),
        FUEL_ADBLUE(6, "AdBlue"),
        FUEL_OIL(7, "Oil"),
        FUEL_LPG(8, "LPG"),
        FUEL_KEROSENE(9, "Kerosene"),
        FUEL_AVGAS(10, "Avgas"),
        FUEL_JET_A1(11, "Jet A1"),
        FUEL_CNG(12, "CNG"),
        FUEL_MPD(13, "MPD");

        /**
         * getName returns this label, which differs from the enum's own name(). FUEL_PULP gives
         * "PULP" from getName and "FUEL_PULP" from name().
         */
        String name;
        int intValue;

        FuelType(int intValue, String name) {
            this.intValue = intValue;
            this.name = name;
        }

        public int getIntValue() {
            return intValue;
        }

        public String getName() {
            return name;
        }
    }
}
