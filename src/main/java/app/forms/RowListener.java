/*
 * One no-argument callback shared by the row and both its texts.
 */
package app.forms;

/**
 * Receives the tap on an ActionRowFragment: the row or either of its texts.
 */
public interface RowListener {
    void onRowClicked();
}
