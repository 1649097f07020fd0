/*
 * Shows one saved payment card as an editable alias field with two links. One link deletes the
 * card after a confirmation dialog; the other saves the edited alias. Both run SaveCardTask, which
 * checks connectivity on the main thread, calls the server in the background, and then either goes
 * back through the listener on success or shows an error dialog. The card object is shared between
 * the fragment and its task, and saving writes the field's text into card.alias before the task
 * starts.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.api.ApiResponse;
import app.booking.Payment;
import app.forms.ActionListener;
import app.forms.InputFieldFragment;
import app.forms.LinkFragment;
import app.net.ServerApi;
import app.screens.AppUtils;
import app.screens.NetworkUtils;

public class CardFragment extends BaseFragment {

    /**
     * Set both by newInstance and from the arguments in onCreate; onCreateView reads card.alias,
     * so it must be non-null by the time the view is built.
     */
    private Payment card;
    private boolean enabled;

    /**
     * The alias input; the save link and onDestroyView both call into it, so it must have been
     * created in onCreateView before either runs.
     */
    private InputFieldFragment toggle;

    /**
     * The fields are set directly and also written into the bundle. onCreate reads back the same "card"
     * and "habilitar" keys, so both places must stay in step.
     */
    public static CardFragment newInstance (Payment card, boolean enabled)
    {
        CardFragment fragment = new CardFragment();
        fragment.card = card;
        fragment.enabled = enabled;

        Bundle args = new Bundle();
        args.putParcelable("card", card);
        args.putBoolean("habilitar", enabled);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            card = getArguments().getParcelable("card");
            enabled = getArguments().getBoolean("habilitar");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_card, container, false);

        // Registering a listener, even an empty one, makes the root view clickable, so taps on its
        // blank area are consumed here and do not reach views behind it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });



        LinearLayout linearLayoutFields = view.findViewById(R.id.layout_fields);

        // The alias field and both links are all handed to replaceFragment with this one container
        // id.
        int backdrop = linearLayoutFields.getId();

        // Pre-fills the field with the card's current alias; a null card would fail here.
        toggle = InputFieldFragment.create2(getString(R.string.alias), card.alias, InputFieldFragment.FieldKind.Short);
        replaceFragment(backdrop, toggle);

        LinkFragment unsubLink = LinkFragment.create(getString(R.string.eliminar));
        replaceFragment(backdrop, unsubLink);
        unsubLink.setListener(new ActionListener() {
            @Override
            public void onAction()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.borrar_tarjeta_pregunta));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing true makes the task call ServerApi.deletePayment instead of
                        // updatePayment.
                        new CardFragment.SaveCardTask(card, true).execute();
                    }
                });
                builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // The button colours are set after show() because AlertDialog only returns its
                // buttons from getButton once the dialog has been shown.
                AlertDialog mDialog = builder.show();
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppUtils.getColorCompat(getActivity(), R.color.dialog_button));
                mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppUtils.getColorCompat(getActivity(), R.color.dialog_button));
            }
        });

        LinkFragment saveLink = LinkFragment.create(getString(R.string.guardar_edicion));
        replaceFragment(backdrop, saveLink);
        saveLink.setListener(new ActionListener() {
            @Override
            public void onAction()
            {
                // The keyboard is hidden and the alias copied into the shared card before the task
                // starts, so the update request carries the edited text; the in-memory card keeps
                // the new alias even if the request then fails.
                toggle.hideKeyboard();
                card.alias = toggle.getText();
                new SaveCardTask(card, false).execute();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // toggle is assigned in onCreateView, so it is set whenever a view existed to destroy.
        toggle.hideKeyboard();
    }

    @Override
    public boolean shouldShowBackButton() {
        return true;
    }

    @Override
    public String getTitle(Resources res) {
        // With no card the title falls back to the generic cards string.
        if (card != null)
            return card.cardReference;
        else
            return res.getString(R.string.mis_tarjetas);
    }


    /**
     * Runs one delete or update request for a card and reports the outcome on the main thread.
     */
    private class SaveCardTask extends AsyncTask<Void, Void, Void>
    {
        private boolean online;
        private ApiResponse result;

        private Payment card;
        /**
         * True selects deletePayment, false selects updatePayment.
         */
        private boolean activate;

        private SaveCardTask (Payment card, boolean activate)
        {
            this.card = card;
            this.activate = activate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Connectivity is checked on the main thread before the background step; when offline,
            // doInBackground skips the call and result stays null.
            online = NetworkUtils.isNetworkAvailable(getActivity());

        }

        @Override
        protected Void doInBackground(Void... params) {

            if (online)
                result = activate ? ServerApi.deletePayment(card) : ServerApi.updatePayment(card);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // aVoid is always null; showResult ignores its argument and reads the task's own
            // fields.
            showResult(aVoid);
        }

        private void showResult(Void result)
        {
            // The offline branch is checked first because result is null in that case and
            // isSuccess cannot be called on it.
            if (!online) {
                if (!resumed)
                    return;

                showMessageDialog(getString(R.string.error_ex1), getString(R.string.sin_conexion));
            }
            else {
                // The success path goes back unless the screen was already left (listener cleared
                // on detach). Only the error dialogs are skipped when the fragment is not resumed.
                if (this.result.isSuccess()) {
                    if (listener != null)
                        listener.onBack();
                }
                else {
                    if (!resumed)
                        return;

                    showMessageDialog (getString(R.string.error_ex1), getString(R.string.ha_ocurrido_un_error));
                }
            }
        }
    }
}
