/*
 * Holds one payment profile exchanged as JSON, with its uuid, name, default flag and an icon code
 * that picks a localized label. getDisplayName reads the icon through getIcon, which turns a
 * missing icon into 0, so a profile without an icon is labelled with the car string. Codes other
 * than 0, 1 and 2 yield an empty string. toString returns the raw name, not the localized label.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.common.CoreApplication;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.hydip.wear.shared.R;

public class PaymentProfile extends AbstractMessage {
    /**
     * Icon codes that getDisplayName compares against the JSON "icon" value.
     */
    public static final int ICON_CAR = 0;
    public static final int ICON_BOAT = 1;
    public static final int ICON_PLANE = 2;


    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("default")
    @Expose
    private Boolean defaultProfile;
    @SerializedName("icon")
    @Expose
    private Integer icon;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * Looks the label up through the app-wide core application instance, so that instance must
     * exist when this is called; icon 1 gives the marine string and icon 5 gives "".
     */
    public String getDisplayName(){
        if(this.getIcon().intValue() == ICON_CAR){
            return CoreApplication.getCoreAppInstance().getString(R.string.profile_selector_car);
        } else if(this.getIcon().intValue() == ICON_BOAT){
            return CoreApplication.getCoreAppInstance().getString(R.string.profile_selector_marine);
        } if(this.getIcon().intValue() == ICON_PLANE){
            return CoreApplication.getCoreAppInstance().getString(R.string.profile_selector_air);
        }

        return "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getDefaultProfile() {
        return defaultProfile;
    }

    public void setDefaultProfile(Boolean defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    /**
     * Replaces a null icon with 0 and stores it, so the first call changes the object itself and
     * the field is no longer null afterwards.
     */
    public Integer getIcon() {
        if(icon == null) icon = 0;
        return icon;
    }

    @Override
    public String toString() {
        return name;
    }
}
