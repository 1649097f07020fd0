/*
 * One-method callback that carries a selected Center back to the screen waiting for it.
 */
package app.screens;

import app.booking.Center;

/**
 * Receives the center chosen on another screen (MapFragment hands the confirmed center to the
 * screen that opened it).
 */
public interface DataCallback {
    void onDataReady(Center data);
}
