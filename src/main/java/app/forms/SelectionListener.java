/*
 * Callback pair for the two outcomes of a selection: accepted or dismissed.
 */
package app.forms;

public interface SelectionListener {
    void onAccept();
    void onDismiss();
}
