/*
 * A single no-argument callback that returns nothing.
 */
package app.forms;

/**
 * Receives the tap on a LinkFragment's text.
 */
public interface ActionListener {
    void onAction();
}
