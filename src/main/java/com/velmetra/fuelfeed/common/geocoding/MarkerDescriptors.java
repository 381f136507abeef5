/*
 * Holder that bundles a marker's raw bitmap icon with two map bitmap descriptors, one for the
 * normal state and one for the selected state. All three values are set in the constructor, and
 * the class offers only getters.
 */
package com.velmetra.fuelfeed.common.geocoding;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class MarkerDescriptors {
    Bitmap icon;

    public MarkerDescriptors(Bitmap icon, BitmapDescriptor descriptorDefault, BitmapDescriptor descriptorSelected) {
        this.icon = icon;
        this.descriptorDefault = descriptorDefault;
        this.descriptorSelected = descriptorSelected;
    }

    BitmapDescriptor descriptorDefault;
    BitmapDescriptor descriptorSelected;

    public BitmapDescriptor getDescriptorDefault() {
        return descriptorDefault;
    }

    public BitmapDescriptor getDescriptorSelected() {
        return descriptorSelected;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
