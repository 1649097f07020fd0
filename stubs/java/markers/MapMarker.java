// Stand-in for the map renderer's marker (the real map SDK can't run here).
package markers;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * A marker placed on a MapController, with the id the map gave it.
 */
public class MapMarker {
    private final String id;
    private final String title;
    private final String snippet;
    private final LatLng position;
    private final Bitmap icon;
    private boolean infoWindowShown = false;

    public MapMarker(String id, MarkerOptionsBuilder options) {
        this.id = id;
        this.title = options.title;
        this.snippet = options.snippet;
        this.position = options.position;
        this.icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
