// Stand-in for the Google Maps SDK: a circle on the stand-in map; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> map;
    private final LatLng center;
    private final double radius;

    /** Made by GoogleMap.addCircle, which passes its list of circles. */
    public Circle(CircleOptions options, Collection<Circle> map) {
        this.map = map;
        this.center = options.center;
        this.radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    public void remove() {
        map.remove(this);
    }
}
