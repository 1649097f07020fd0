/*
 * Wraps the system LocationManager so a screen gets a cached location at once and one fresh fix
 * later. The constructor reads the newest cached fix across the enabled providers into the shared
 * static field. It then asks a single provider for one update on the main looper. When that fix
 * arrives, onLocationChanged stores it and forwards it to the host unless the activity is
 * finishing.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

/**
 * Reads the device's location for the host. On creation the newest last known location of the
 * enabled providers (null when there is none) becomes lastLocation; then one fresh fix is asked
 * for, and when it arrives it replaces lastLocation and is delivered to the provider. The caller
 * must hold location permission.
 */
public class LocationHelper implements LocationListener {

    /**
     * Shared by every screen: the last location read, or null when none is known.
     */
    public static Location lastLocation;

    private final Activity activity;
    private final LocationServiceProvider provider;
    private final LocationManager locationManager;

    /**
     * readLastLocation runs first, so lastLocation holds a cached value before any fresh fix can
     * arrive.
     */
    public LocationHelper(Activity activity, LocationServiceProvider provider) {
        this.activity = activity;
        this.provider = provider;
        // The manager may be null; every method checks for that and then does nothing.
        this.locationManager = provider.getLocationManager(Context.LOCATION_SERVICE);
        readLastLocation();
        requestUpdate();
    }

    /**
     * True when the GPS provider is switched on.
     */
    public boolean isGpsAvailable() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void readLastLocation() {
        if (locationManager == null) {
            return;
        }
        Location best = null;
        List<String> providers = locationManager.getProviders(true);
        for (String name : providers) {
            try {
                Location location = locationManager.getLastKnownLocation(name);
                // The newest fix wins: fixes timed 1000 and 2000 give the 2000 one, and an equal
                // time keeps the fix found first.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // Only coarse location granted: the GPS provider can't be read.
                AppUtils.logInfo("LocationHelper: " + name + " " + e.toString());
            }
        }
        // Assigned even when null, so an earlier value is cleared when no enabled provider has a
        // cached fix.
        lastLocation = best;
    }

    private void requestUpdate() {
        if (locationManager == null) {
            return;
        }
        String name = null;
        // The network provider is preferred over GPS; with neither enabled no request is made and
        // the host gets no delivery.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            name = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            name = LocationManager.GPS_PROVIDER;
        }
        if (name == null) {
            return;
        }
        try {
            locationManager.requestSingleUpdate(name, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            AppUtils.logInfo("LocationHelper: " + e.toString());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (!activity.isFinishing()) {
            provider.deliverLocation(location);
        }
    }
}
