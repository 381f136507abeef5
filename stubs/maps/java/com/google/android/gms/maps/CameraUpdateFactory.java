// Stand-in for the Google Maps SDK: camera moves to a position, or to the view of a box of points
// (the highest zoom, up to 21, at which the box fits inside the size less the padding).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((current, width, height) -> position);
    }

    /** Fits the bounds into the given size in pixels. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, w, h) -> fit(bounds, width, height, padding));
    }

    /** Fits the bounds into the map view. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Applied before layout, this stub fits a one-pixel area, while the Maps SDK throws
        // IllegalStateException.
        return new CameraUpdate((current, w, h) -> fit(bounds, w, h, padding));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.worldX(bounds.southwest), east = Projection.worldX(bounds.northeast);
        double north = Projection.worldY(bounds.northeast), south = Projection.worldY(bounds.southwest);
        double scale = Math.min(Math.max(1, width - 2 * padding) / (east - west),
                Math.max(1, height - 2 * padding) / (south - north));
        double zoom = Math.log(scale / Projection.worldSize(0)) / Math.log(2);
        zoom = Math.max(2, Math.min(21, zoom));
        return new CameraPosition(Projection.fromWorld((west + east) / 2, (north + south) / 2), (float) zoom);
    }
}
