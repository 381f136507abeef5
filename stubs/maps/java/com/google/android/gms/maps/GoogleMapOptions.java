// Stand-in for the Google Maps SDK: the options a SupportMapFragment's map starts with. They set
// controls and a surface that the plain map has not, so it keeps none of them.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    /**
     * Ignored here; the SDK's GoogleMapOptions keeps each setting for the new map.
     */
    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        return this;
    }
}
