/*
 * Host contract for LocationHelper: the host supplies the manager for a service name and receives
 * the fresh fix on the main thread.
 */
package app.screens;

import android.location.Location;
import android.location.LocationManager;

/**
 * What LocationHelper needs from its host: the system location manager, and a place to deliver
 * each location it reads (null when none is known).
 */
public interface LocationServiceProvider {
    LocationManager getLocationManager(String service);
    void deliverLocation(Location location);
}
