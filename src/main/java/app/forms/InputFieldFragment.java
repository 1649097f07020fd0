/*
 * Provides a single text input for forms, with a show/hide toggle for passwords and a content
 * check for mail or mandatory text. createEditable stores hint, value, kind and editable flag both
 * in the argument bundle and in fields; onCreate reloads them from the bundle and onCreateView
 * builds the EditText from them. Callers read the entry through getText and call validate, which
 * shows an alert and returns false when the content is rejected.
 */
package app.forms;

import fenvirio.com.fenvirio.FenviRio.R;
import app.screens.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class InputFieldFragment extends Fragment {
    private static final String KEY_HINT = "2";
    private static final String KEY_VALUE = "3";
    private static final String KEY_KIND = "4";
    private static final String KEY_EDITABLE = "6";

    private String hint;
    private String value;
    private FieldKind kind;
    private EditText editText;
    private View rootView;
    private boolean editable;
    /**
     * Starts false, matching the masked input type that onCreateView sets for EsPassword fields.
     */
    private boolean passwordVisible;
    private ImageView toggleIcon;

    private void togglePasswordVisibility() {
        // Flips between masked and plain text: the first tap shows the characters and tints the
        // icon with passwordShown, the next masks them again.
        if (passwordVisible) {
            toggleIcon.setColorFilter(getContext().getResources().getColor(R.color.passwordHidden));
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        }
        else {
            toggleIcon.setColorFilter(getContext().getResources().getColor(R.color.passwordShown));
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        passwordVisible = !passwordVisible;

    }

    /**
     * Same as createEditable with editable set to true.
     */
    public static InputFieldFragment create2(String hint, String value, FieldKind displayMode) {
        return createEditable(hint, value, displayMode, true);
    }

    public static InputFieldFragment createEditable(
            String hint,
            String value,
            FieldKind kind,
            boolean editable
    ) {
        InputFieldFragment fragment = new InputFieldFragment();
        Bundle args = new Bundle();
        args.putString(KEY_HINT, hint);
        args.putString(KEY_VALUE, value);
        args.putSerializable(KEY_KIND, kind);
        args.putBoolean(KEY_EDITABLE, editable);

        fragment.setArguments(args);

        AppUtils.logInfo("Face: InputField newInstance editable: "+editable);
        // The fields are filled directly too, so they hold values even before onCreate reloads
        // them from the arguments.
        fragment.hint = hint;
        fragment.value = value;
        fragment.kind = kind;
        fragment.editable = editable;
        return fragment;
    }

    public InputFieldFragment() {}

    public enum FieldKind {

        Short,
        EsPassword,
        EsMail,
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hint = getArguments().getString(KEY_HINT);
            value = getArguments().getString(KEY_VALUE);
            kind = (FieldKind)getArguments().getSerializable(KEY_KIND);
            editable = getArguments().getBoolean(KEY_EDITABLE);
            AppUtils.logInfo("Face: InputField onCreate "+editable);

        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.input_field, container, false);
        editText = rootView.findViewById(R.id.fieldText);
        editText.setHint(hint);
        editText.setText(value);
        AppUtils.logInfo("Face: InputField onCreateView "+editable);
        // A disabled field still shows its value but takes no input.
        editText.setEnabled(editable);
        // kind must be set, since equals is called on it; only EsPassword reveals the toggle icon
        // and masks the text.
        if (kind.equals(FieldKind.EsPassword)) {
            toggleIcon = rootView.findViewById(R.id.passwordToggle);
            toggleIcon.setVisibility(View.VISIBLE);
            toggleIcon.setColorFilter(getContext().getResources().getColor(R.color.passwordHidden));
            toggleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePasswordVisibility();
                }
            });

            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                // Returning true marks the Next action as handled, so the keyboard closes instead
                // of focus moving on; any other action falls through to the default handling.
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    public void hideKeyboard() {
        // Any failure, such as no activity being attached, is swallowed and the keyboard stays as
        // it is.
        try {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    public String getText() {
        String value = editText.getText().toString();
        return value;
    }

    public boolean validate() {
        if (kind.equals(FieldKind.EsMail)) {
            String mail = editText.getText().toString();
            mail = mail.replace(" ", "");
            editText.setText(mail);
            String text = getText();
            if (!AppUtils.isValidEmail(text)) {
                AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                AlertDialog dialog = builder.create();
                dialog.setTitle(getString(R.string.dialog_title));
                dialog.setMessage(getString(R.string.dialog_mail_notvalid));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
                // The button can only be fetched after show, when the dialog builds its buttons,
                // which is why the color is set here.
                Button btn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                btn.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.dialogButton));
                return false;
            }
        }
        else {
            // Every other kind, passwords included, only needs to be non-empty, so a text of only
            // spaces passes; the hint is inserted into the dialog_mandatory message to name the
            // field.
            String text = getText();
            if (text.equals("")) {
                AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                AlertDialog dialog = builder.create();
                dialog.setTitle(getString(R.string.dialog_title));
                dialog.setMessage(String.format(getString(R.string.dialog_mandatory), hint));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                Button btn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                btn.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.dialogButton));
                return false;

            }
        }
        // Reached when the mail check passes or the text is non-empty.
        return true;
    }

}
