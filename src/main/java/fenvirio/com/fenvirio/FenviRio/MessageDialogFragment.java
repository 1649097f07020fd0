/*
 * A full-screen dialog with a message and two text buttons, configured through arguments. Its
 * behaviour depends on the integer imissatge: 1 wires a logout, 3 shows a text input whose text is
 * forwarded, and 5 shows a masked password input. Any other value leaves both buttons without
 * click listeners. Outcomes go to an optional MessageDialogListener set through setListener;
 * without a listener, the prompt buttons only hide the keyboard and dismiss. Arguments must be
 * supplied through newInstance, because onCreate reads them back under the same keys.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.screens.SessionPrefs;

public class MessageDialogFragment extends DialogFragment {

    /**
     * Bundle keys shared by newInstance, which writes the values, and onCreate, which reads them
     * back.
     */
    private static final String IMISSATGE = "Imissatge";
    private static final String MISSATGE = "Missatge";
    private static final String BTN_POS = "btnPos";
    private static final String BTN_NEG = "btnNeg";

    TextView textViewPositiveAction;
    TextView textViewNegativeAction;
    TextView textViewMensaje;
    TextView textViewInput;

    FrameLayout linearLayoutInput;

    /**
     * Held only in this field, not in the arguments; every listener call is guarded, so a missing
     * listener just skips the callback.
     */
    private MessageDialogListener listener;
    private int imissatge;
    private String missatge;
    private String btnPos;
    private String btnNeg;

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    public static MessageDialogFragment newInstance(int imissatge, String missatge, String btnPos, String btnNeg) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(IMISSATGE, imissatge);
        args.putString(MISSATGE, missatge);
        args.putString(BTN_POS, btnPos);
        args.putString(BTN_NEG, btnNeg);

        fragment.setArguments(args);
        return fragment;
    }

    public MessageDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme_Light_Panel gives the dialog a plain panel appearance, and its content then fills
        // the window sized in onStart.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_Panel);

        if (getArguments() != null) {
            imissatge = getArguments().getInt(IMISSATGE);
            missatge = getArguments().getString(MISSATGE);
            btnPos = getArguments().getString(BTN_POS);
            btnNeg = getArguments().getString(BTN_NEG);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout's root parameters are not applied; the window
        // size is set in onStart instead.
        View v = inflater.inflate(R.layout.fragment_dialog_message, null);

        textViewPositiveAction = v.findViewById(R.id.btn_positive);
        textViewNegativeAction = v.findViewById(R.id.btn_negative);
        textViewMensaje = v.findViewById(R.id.text_message);

        textViewNegativeAction.setText(btnNeg);
        textViewPositiveAction.setText(btnPos);

        textViewMensaje.setText(missatge);

        // For any value other than 1, 3 or 5, no listeners are attached, and tapping either button
        // does nothing.
        if (imissatge == 1) { //Logout
            setupLogoutPrompt();
        } else if (imissatge == 3) { //Saldo
            setupTextPrompt(v);
        } else if (imissatge == 5) { //Password
            setupPasswordPrompt(v);
        }

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.ttf");
        textViewMensaje.setTypeface(tf);

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Both dimensions are set to MATCH_PARENT so the dialog fills the screen; this is done
            // in onStart, when the dialog's window exists. getDialog returns null when the
            // fragment is not shown as a dialog, hence the check.
            dialog.getWindow().setLayout(width, height);
        }
    }



    private void setupLogoutPrompt()
    {
        textViewNegativeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        textViewPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();

                // The session is cleared before the current activity finishes and LoginActivity is
                // started, so leaving the login screen does not return to the logged-in activity.
                SessionPrefs.clearSession(activity, false);
                activity.finish();

                Intent launchIntent = new Intent(activity, LoginActivity.class);
                startActivity(launchIntent);
            }
        });
    }

    /**
     * Shows the input field; the negative button reports through onAccept2 without text, and the
     * positive button passes the typed text through onAcceptWithText.
     */
    private void setupTextPrompt(View v)
    {
        textViewInput = v.findViewById(R.id.edit_input);
        linearLayoutInput = v.findViewById(R.id.layout_input);
        linearLayoutInput.setVisibility(View.VISIBLE);

        textViewInput.setHint(getResources().getString(R.string.introducir_saldo));


        textViewNegativeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onAccept2();

                hideKeyboard();
                dismiss();
            }
        });

        textViewPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed exactly as typed, which is an empty string if nothing was
                // entered; it is not validated here.
                String text = textViewInput.getText().toString();

                if (listener != null)
                    listener.onAcceptWithText(text);

                hideKeyboard();
                dismiss();
            }
        });
    }

    private void setupPasswordPrompt(View v)
    {
        textViewInput = v.findViewById(R.id.edit_input);
        linearLayoutInput = v.findViewById(R.id.layout_input);
        linearLayoutInput.setVisibility(View.VISIBLE);

        textViewInput.setHint(getResources().getString(R.string.introducir_password));
        // Combining the text class with the password variation masks the characters as they are
        // typed.
        textViewInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        textViewNegativeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative button reports through onConfirm with no text, while the positive
                // button sends the typed password through onConfirmWithText.
                if (listener != null)
                    listener.onConfirm();

                hideKeyboard();
                dismiss();
            }
        });

        textViewPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = textViewInput.getText().toString();

                if (listener != null)
                    listener.onConfirmWithText(password);

                hideKeyboard();
                dismiss();
            }
        });
    }

    private void hideKeyboard()
    {
        try {
            // Uses the input container's window token, which the two input prompts set up before
            // any button can call this; any exception is swallowed, so dismiss still runs
            // afterwards.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(linearLayoutInput.getWindowToken(), 0);
        } catch (Exception ex) {

        }
    }


    /**
     * Which method fires depends on the prompt kind and the button pressed: onAccept2 and
     * onAcceptWithText come from prompt 3, and onConfirm and onConfirmWithText come from prompt 5.
     */
    public interface MessageDialogListener
    {
        public void onConfirm();
        public void onAccept2();
        public void onAcceptWithText(String text);
        public void onConfirmWithText(String text);
    }
}
