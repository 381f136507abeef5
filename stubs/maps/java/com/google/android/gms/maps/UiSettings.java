// Stand-in for the Google Maps SDK: the map's controls, which the plain map does not draw.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * These do nothing here; the SDK shows or hides the control.
     */
    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
