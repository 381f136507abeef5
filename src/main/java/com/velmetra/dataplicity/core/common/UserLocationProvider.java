package com.velmetra.dataplicity.core.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one process-wide source of location: while listeners are registered it takes GPS and
 * network fixes from the LocationManager, passes each on and keeps the latest. Without the
 * location permission it stays quiet and keeps what it has.
 */
public class UserLocationProvider implements LocationListener {
    public static final int TAG_CODE_PERMISSION_LOCATION = 4101;

    /**
     * The latest fix of the widget service's own listener.
     */
    public static Location serviceLocation;

    private static UserLocationProvider _instance;

    private final Context context;
    private final LocationManager locationManager;
    /**
     * Copy-on-write, so a listener can remove itself from inside its own callback while
     * onLocationChanged is iterating.
     */
    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();
    private Location currentLocation;

    public static UserLocationProvider getInstance(Context context) {
        if (_instance == null) {
            // The application context is kept, so this process-wide instance holds no activity
            // alive.
            _instance = new UserLocationProvider(context.getApplicationContext());
        }
        return _instance;
    }

    private UserLocationProvider(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Adding a listener (again) also (re)starts the updates, so a call after the permission was
     * granted starts them.
     */
    public void addLocationListener(LocationListener listener) {
        // Adding the same listener twice doesn't double its callbacks; the second add only
        // re-requests updates.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // A disabled provider is skipped. If both are off, no updates come until a later
                // add.
                if (locationManager.isProviderEnabled(provider)) {
                    // Asks for a fix every 2000 ms with no minimum distance. Callbacks arrive on
                    // the main looper whatever thread calls this. Requesting again with this same
                    // listener replaces the earlier request.
                    locationManager.requestLocationUpdates(provider, 2000, 0, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // The listener stays registered, so adding it again once the permission is granted
            // starts the updates.
            Log.e(getClass().getName(), "no location permission", e);
        }
        // Seeds the fix from the providers' cache so getCurrentLocation has something before the
        // first update. A fix that is already held is kept.
        if (currentLocation == null) {
            currentLocation = getLastKnownLocation(context);
        }
    }

    /**
     * Updates stop once the last listener is gone.
     */
    public void removeLocationListener(LocationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            // Both providers were requested with this one listener, so this one call stops them
            // both.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * The latest fix, or null when none has come yet.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * The newer of the GPS and network providers' last fixes, or null.
     */
    public Location getLastKnownLocation(Context context) {
        Location best = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newer fix wins by time. A GPS fix at 1000 and a network fix at 1500 give the
                // network fix. A null from either provider is skipped.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.e(getClass().getName(), "no location permission", e);
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the fan-out, so a listener that calls getCurrentLocation sees this fix.
        currentLocation = location;
        for (LocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }
}
