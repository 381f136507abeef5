// Stand-in for the Google Maps SDK: a marker on the stand-in map; remove() takes it off the map's
// list of markers.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private final LatLng position;
    private boolean visible = true;
    private Object tag;

    /** Made by GoogleMap.addMarker, which passes its list of markers. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** The plain map draws no marker, so there is nothing to turn. */
    public void setRotation(float rotation) {
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /** The stand-in shows no info windows, so there is none to hide. */
    public void hideInfoWindow() {
    }

    public void remove() {
        map.remove(this);
    }
}
