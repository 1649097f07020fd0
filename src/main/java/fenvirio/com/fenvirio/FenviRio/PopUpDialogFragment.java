/*
 * Full-screen dialog that shows a message with one or two buttons and an optional "don't ask
 * again" checkbox. The options travel in the argument bundle; onCreate reads them back and
 * onCreateView applies them to the views. The listener is set separately and gets the fragment's
 * tag on confirm or cancel. Confirming with the box ticked stores true under the given key in the
 * app's private preferences.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PopUpDialogFragment extends DialogFragment {

    TextView negativeButton;
    TextView positiveButton;
    TextView messageView;
    CheckBox dontAskAgainBox;

    /**
     * When false, only the positive button shows and both negative views are hidden.
     */
    boolean twoButtons;
    boolean showNoVolverAMostrar;
    /**
     * The key the checkbox result is stored under; null when the box is not offered.
     */
    String preferenceKey;

    private String message;
    private String positiveLabel;
    private String negativeLabel;
    /**
     * Not part of the arguments, so it is absent after the fragment is recreated, and the
     * callbacks are then skipped.
     */
    private DialogResultListener listener;

    private void savePreference() {
        // Does nothing unless the box was offered and ticked; thanks to the short-circuit, the
        // checkbox field is read only when it was offered.
        if (!showNoVolverAMostrar || !dontAskAgainBox.isChecked()) {
            return;
        }
        SharedPreferences prefs = getActivity().getSharedPreferences("fenvirio_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(preferenceKey, true);
        // apply writes to disk in the background, while the in-memory value is visible at once.
        editor.apply();
    }

    /**
     * Shorthand with no checkbox and no preference key.
     */
    public static PopUpDialogFragment newInstance(boolean twoButtons, String message, String positiveLabel, String negativeLabel) {
        return newInstanceWithOptions(twoButtons, message, positiveLabel, negativeLabel, false, null);
    }

    public static PopUpDialogFragment newInstanceWithOptions(boolean twoButtons, String message, String positiveLabel, String negativeLabel, boolean showNoVolverAMostrar, String preferenceKey) {

        PopUpDialogFragment fragment = new PopUpDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("twoButtons", twoButtons);
        // These bundle keys must match the ones read in onCreate.
        args.putString("Missatge", message);
        args.putString("btnPos", positiveLabel);
        args.putString("btnNeg", negativeLabel);
        args.putBoolean("showNoVolverAMostrar", showNoVolverAMostrar);
        args.putString("preferenceKey", preferenceKey);

        fragment.setArguments(args);

        return fragment;
    }

    public PopUpDialogFragment() {
    }

    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is created.
        this.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel);

        if (this.getArguments() != null) {

            twoButtons = this.getArguments().getBoolean("twoButtons");
            message = this.getArguments().getString("Missatge");
            positiveLabel = this.getArguments().getString("btnPos");
            negativeLabel = this.getArguments().getString("btnNeg");
            showNoVolverAMostrar = this.getArguments().getBoolean("showNoVolverAMostrar");
            preferenceKey = this.getArguments().getString("preferenceKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates) {

        // Inflated without a parent, so the root's layout params are ignored; onStart sizes the
        // window instead.
        View view = inflater.inflate(R.layout.dialog_popup, null);

        this.negativeButton = view.findViewById(R.id.negativeButton);
        this.positiveButton = view.findViewById(R.id.positiveButton);
        this.messageView = view.findViewById(R.id.messageView);
        this.dontAskAgainBox = view.findViewById(R.id.dontAskAgainBox);

        this.negativeButton.setText(this.negativeLabel);
        this.positiveButton.setText(this.positiveLabel);
        this.messageView.setText(this.message);

        // The font is read from the app's assets each time the view is built.
        Typeface tf = Typeface.createFromAsset(this.getActivity().getAssets(), "HelveticaNeueLight.ttf");
        this.messageView.setTypeface(tf);

        if (showNoVolverAMostrar) {
            dontAskAgainBox.setVisibility(View.VISIBLE);
        } else {
            dontAskAgainBox.setVisibility(View.GONE);
        }

        View clickTarget;
        View.OnClickListener clickListener;

        if (!this.twoButtons) {

            ((FrameLayout)view.findViewById(R.id.negativeContainer)).setVisibility(View.GONE);
            this.negativeButton.setVisibility(View.GONE);

            clickTarget = this.positiveButton;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference is stored before the listener runs, so the listener already
                    // sees it.
                    savePreference();
                    if (PopUpDialogFragment.this.listener != null) {
                        PopUpDialogFragment.this.listener.onConfirm(getTag());
                    }
                    dismiss();
                }
            };
        }
        else {
            // With two buttons, the positive one is wired here and the negative one through
            // clickTarget below.
            this.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePreference();
                    if (PopUpDialogFragment.this.listener != null) {
                        PopUpDialogFragment.this.listener.onConfirm(getTag());
                    }
                    dismiss();
                }
            });

            clickTarget = this.negativeButton;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling ignores the checkbox and saves nothing.
                    if (PopUpDialogFragment.this.listener != null) {
                        PopUpDialogFragment.this.listener.onCancel(getTag());
                    }
                    dismiss();
                }
            };
        }

        // Attaches the listener chosen above to the single positive button or to the negative
        // button.
        clickTarget.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is shown as an embedded view rather than as a
        // dialog.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public interface DialogResultListener {
        /**
         * The tag passed to show comes back here, so one listener can tell several popups apart.
         */
        void onConfirm(String tag);
        void onCancel(String tag);
    }
}
