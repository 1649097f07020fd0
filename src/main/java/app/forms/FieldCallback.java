/*
 * Two no-argument callbacks; neither passes the label or the new value.
 */
package app.forms;

/**
 * Events of an OptionFragment: a tap on its label or subtitle, and a change of its checked state
 * made through setChecked.
 */
public interface FieldCallback {
    void onLabelClicked();
    void onValueChanged();
}
