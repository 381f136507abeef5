package com.velmetra.fuelfeed.common.views;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * The route line from the user to a site, for the map. No directions service can be reached, so
 * every route is worked out here: the straight line between the two points, for roads as for
 * sea and air tracks. The result reaches the callback on the main thread, after the caller returns.
 */
public class RouteHandler {

    public interface RouteHandlerCallback {
        void onRouteHandlerSuccess(PolylineOptions lineOptions);

        void onRouteHandlerFail(String errorMessage, int errorCode);
    }

    private final RouteHandlerCallback callback;

    public RouteHandler(RouteHandlerCallback callback) {
        this.callback = callback;
    }

    /**
     * Success is the only outcome here; onRouteHandlerFail is never called.
     */
    public void startFindingPath(LatLng origin, LatLng destination, boolean isTrack, Context context) {
        PolylineOptions line = new PolylineOptions().add(origin, destination);
        // Posted even when called on the main thread, so the callback never runs inside
        // startFindingPath.
        new Handler(context.getMainLooper()).post(() -> callback.onRouteHandlerSuccess(line));
    }
}
