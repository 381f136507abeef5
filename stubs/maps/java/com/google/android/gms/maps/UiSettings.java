// Stand-in for the Google Maps SDK: the map's controls (kept as flags; the plain map draws none).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled, myLocationButtonEnabled = true, mapToolbarEnabled, zoomControlsEnabled;

    UiSettings(GoogleMapOptions options) {
        compassEnabled = options.compassEnabled;
        mapToolbarEnabled = options.mapToolbarEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
