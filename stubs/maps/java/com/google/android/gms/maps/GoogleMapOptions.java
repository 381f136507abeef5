// Stand-in for the Google Maps SDK: the options a SupportMapFragment's map starts with.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    boolean mapToolbarEnabled = true;
    boolean compassEnabled = true;

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    /** The stand-in map is a plain view, with no surface to put on top. */
    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        return this;
    }
}
