/*
 * Builds a plain AlertDialog that lists one help string per home button, with a title and a single
 * accept button; nothing is returned to the caller.
 */
package app.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import fenvirio.com.fenvirio.FenviRio.R;

/**
 * Help dialog of the home screen: a list that says what each of home's buttons does, closed with
 * the accept button.
 */
public class ListDialogFragment extends DialogFragment {

    /**
     * Takes no arguments; the strings are read when the dialog is created.
     */
    public static ListDialogFragment newInstance() {
        return new ListDialogFragment();
    }

    public ListDialogFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // In the order of home's buttons.
        String[] items = new String[] {
                getString(R.string.helpQuickWash),
                getString(R.string.helpFullWash),
                getString(R.string.helpPromotions),
                getString(R.string.helpPaymentMethods),
                getString(R.string.helpPriceList),
                getString(R.string.helpScan)
        };
        // Both listeners are null, so tapping a row runs no action and the accept button only
        // closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.helpTitle))
                .setItems(items, null)
                .setPositiveButton(getString(R.string.accept), null)
                .create();
    }
}
