// Stand-in for the map renderer's marker options (the real map SDK can't run here).
package markers;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * What a new marker looks like and where it goes; each setter returns the builder.
 */
public class MarkerOptionsBuilder {
    Bitmap icon;
    String title;
    String snippet;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    LatLng position;

    public MarkerOptionsBuilder icon(Bitmap icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptionsBuilder title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptionsBuilder snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptionsBuilder anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptionsBuilder position(LatLng position) {
        this.position = position;
        return this;
    }
}
