// Stand-in for the map renderer's camera-update factory (the real map SDK can't run here).
package maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Builds the camera moves a MapController takes.
 */
public final class CameraFactory {

    /**
     * A camera position: where the map is centered and at which zoom.
     */
    public static final class CameraUpdate {
        public final LatLng target;
        public final float zoom;

        CameraUpdate(LatLng target, float zoom) {
            this.target = target;
            this.zoom = zoom;
        }
    }

    private CameraFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
