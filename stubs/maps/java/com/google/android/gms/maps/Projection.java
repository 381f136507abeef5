// Stand-in for the Google Maps SDK: turns a point on the globe into a pixel of the map view and
// back, in Web Mercator (256 dp world at zoom 0), with the camera target at the centre of the
// padded area.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final float centerX, centerY;

    Projection(CameraPosition camera, float centerX, float centerY) {
        this.camera = camera;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom);
        double x = (worldX(location) - worldX(camera.target)) * world;
        double y = (worldY(location) - worldY(camera.target)) * world;
        return new Point((int) Math.round(centerX + x), (int) Math.round(centerY + y));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom);
        return fromWorld(worldX(camera.target) + (point.x - centerX) / world, worldY(camera.target) + (point.y - centerY) / world);
    }

    /** Pixels across the whole world at this zoom. */
    static double worldSize(double zoom) {
        return 256 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** 0 at longitude -180, 1 at 180. */
    static double worldX(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    /** 0 at the top of the Mercator world, 1 at the bottom. */
    static double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360 - 180);
    }
}
