// Stand-in for the map renderer's "map ready" callback (the real map SDK can't run here).
package maps;

/**
 * Told once the map of a MapHostFragment can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(MapController controller);
}
