// Stand-in for the map renderer's marker-icon factory (the real map SDK can't run here).
package markers;

import android.graphics.Bitmap;

/**
 * Turns a bitmap into a marker icon. The stand-in draws nothing, so the icon is the bitmap itself
 * (null when no bitmap was loaded).
 */
public final class MapsInitializer {

    private MapsInitializer() {}

    public static Bitmap fromBitmap(Bitmap bitmap) {
        return bitmap;
    }
}
