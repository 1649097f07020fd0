/*
 * Turns a tap on the Spinner and a later dismissDropDown call into an open flag and two listener
 * callbacks. The flag is set before the tap reaches the Spinner, so isOpen already reads true
 * while the list is being shown.
 */
package fenvirio.com.fenvirio.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import app.forms.SelectionListener;

/**
 * A Spinner that tells a listener when its list opens and when it closes. A Spinner reports
 * neither, so the list counts as open from the tap that opens it until the window gets its focus
 * back, which is when the owner calls dismissDropDown (CheckoutFragment does so from
 * onWindowFocusChanged). The listener hears onDismiss when the list opens and onAccept when it
 * closes; CheckoutFragment logs them as "open" and "closed".
 */
public class CustomSpinner extends Spinner {

    /**
     * May stay null; every callback is guarded, so the spinner works without a listener.
     */
    private SelectionListener listener;
    private boolean open = false;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // Set before super.performClick, so anything that runs during the call that shows the list
        // already sees it as open.
        open = true;
        if (listener != null) {
            listener.onDismiss();
        }
        return super.performClick();
    }

    /**
     * True from the tap that opened the list until dismissDropDown.
     */
    public boolean isOpen() {
        return open;
    }

    /**
     * Ends the open state once the list is gone and tells the listener.
     */
    public void dismissDropDown() {
        // Cleared without checking the old value, so each call notifies the listener again, even
        // when the list was not open.
        open = false;
        if (listener != null) {
            listener.onAccept();
        }
    }
}
