// Stand-in for the map renderer's map object (the real map SDK can't run here). It draws nothing:
// it keeps the camera and the markers with their ids, and reports marker and info-window clicks to
// the listeners set by the app. clickMarker/clickInfoWindow do what a user's tap on the map would.
package maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import markers.MapMarker;
import markers.MarkerOptionsBuilder;

public class MapController {

    public interface OnMarkerClickListener {
        /**
         * Returns true when the click is consumed; otherwise the marker's info window opens.
         */
        boolean onMarkerClick(MapMarker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(MapMarker marker);
    }

    private final ArrayList<MapMarker> markers = new ArrayList<>();
    private int nextMarkerId = 0;
    private CameraFactory.CameraUpdate camera;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    public void moveCamera(CameraFactory.CameraUpdate update) {
        this.camera = update;
    }

    public CameraFactory.CameraUpdate getCamera() {
        return camera;
    }

    /**
     * Each marker gets its own id ("m0", "m1", ...), in the order they are added.
     */
    public MapMarker addMarker(MarkerOptionsBuilder options) {
        MapMarker marker = new MapMarker("m" + nextMarkerId, options);
        nextMarkerId++;
        markers.add(marker);
        return marker;
    }

    public List<MapMarker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    /**
     * A tap on the marker: the listener hears it, and unless it consumes the click the marker's
     * info window opens.
     */
    public void clickMarker(MapMarker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
        }
    }

    /**
     * A tap on the marker's open info window.
     */
    public void clickInfoWindow(MapMarker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
