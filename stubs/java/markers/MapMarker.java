// Stand-in for the map renderer's marker (the real map SDK can't run here).
package markers;

import android.graphics.Bitmap;

/**
 * A marker placed on a MapController, with the id the map gave it.
 */
public class MapMarker {
    private final String id;
    private final String title;
    private final Bitmap icon;

    public MapMarker(String id, MarkerOptionsBuilder options) {
        this.id = id;
        this.title = options.title;
        this.icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getIcon() {
        return icon;
    }

    /** The stand-in draws nothing: an info window has nothing to show. */
    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }
}
