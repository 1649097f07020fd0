package app.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.res.ResourceIds;
import app.res.Strings;

/**
 * Help dialog of the home screen: a list that says what each of home's buttons does, closed with
 * the accept button.
 */
public class ListDialogFragment extends DialogFragment {

    public static ListDialogFragment newInstance() {
        return new ListDialogFragment();
    }

    public ListDialogFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // In the order of home's buttons.
        String[] items = new String[] {
                getString(Strings.helpQuickWash),
                getString(Strings.helpFullWash),
                getString(Strings.helpPromotions),
                getString(Strings.helpPaymentMethods),
                getString(Strings.helpPriceList),
                getString(Strings.helpScan)
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(Strings.helpTitle))
                .setItems(items, null)
                .setPositiveButton(getString(ResourceIds.accept), null)
                .create();
    }
}
