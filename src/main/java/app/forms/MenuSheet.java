/*
 * Shows a bottom sheet with three options and reports the choice to a CheckoutFragment as payment
 * type 1, 2 or 3. onCreateView inflates the layout and onViewCreated wires the three option views,
 * each handler closing the sheet before notifying.
 */
package app.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import fenvirio.com.fenvirio.FenviRio.R;
import fenvirio.com.fenvirio.FenviRio.CheckoutFragment;

public class MenuSheet extends BottomSheetDialogFragment {
    private CheckoutFragment listener;

    public MenuSheet(CheckoutFragment listener) {
        this.listener = listener;
    }

    // The framework re-creates the sheet after a rotation or a process restore with no listener.
    public MenuSheet() {
    }

    /**
     * dismiss runs first. The payment type is only passed on when a listener is set.
     */
    private void onOptionTwoClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onPaymentTypeSelected(2);
        }
    }


    /**
     * Same order as option two: the sheet closes, then type 3 is sent if a listener exists.
     */
    private void onOptionThreeClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onPaymentTypeSelected(3);
        }
    }

    private void onOptionOneClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onPaymentTypeSelected(1);
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) 
    {
        View view = inflater.inflate(R.layout.menubottomsheet, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout buttonOne = view.findViewById(R.id.optionOne);
        LinearLayout buttonTwo = view.findViewById(R.id.optionTwo);
        LinearLayout buttonThree = view.findViewById(R.id.optionThree);

        // optionOne, optionTwo and optionThree map to payment types 1, 2 and 3 in that order.
        buttonOne.setOnClickListener(v -> onOptionOneClicked(v));
        buttonTwo.setOnClickListener(v -> onOptionTwoClicked(v));
        buttonThree.setOnClickListener(v -> onOptionThreeClicked(v));
    }
}
