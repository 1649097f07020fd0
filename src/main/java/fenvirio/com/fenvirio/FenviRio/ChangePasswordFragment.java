/*
 * Builds a password-change form by stacking three password inputs and a save link into one
 * container, checks the input when the link fires, and sends the change in a background task. The
 * checks run in a fixed order and stop at the first failure: the MD5 of the typed current password
 * must equal the stored session password, the new and confirm fields must validate, they must
 * match, and the new password must differ from the current one. sendPasswordChange then hides the
 * keyboards, blocks the screen with a progress dialog and starts ChangePasswordTask, whose result
 * is shown only if the fragment is still resumed.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.api.ApiResponse;
import app.booking.User;
import app.forms.ActionListener;
import app.forms.InputFieldFragment;
import app.forms.LinkFragment;
import app.net.ServerApi;
import app.screens.AppUtils;
import app.screens.NetworkUtils;
import app.screens.SessionPrefs;

public class ChangePasswordFragment extends BaseFragment {

	private InputFieldFragment currentPasswordField;
	private InputFieldFragment newPasswordField;
	private InputFieldFragment confirmPasswordField;
	/**
	 * Set by sendPasswordChange and dismissed by ChangePasswordTask when it finishes; null before
	 * the first send.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * oldPassword arrives already hashed from onAction, and newPassword is hashed here, so the
	 * request carries two MD5 values. The progress dialog is indeterminate and not cancelable, so
	 * it stays up until the task dismisses it.
	 */
	private void sendPasswordChange(String oldPassword, String newPassword)
    {
        currentPasswordField.hideKeyboard();
        newPasswordField.hideKeyboard();
        confirmPasswordField.hideKeyboard();
        this.progressDialog = ProgressDialog.show(this.getActivity(), "", this.getString(R.string.progressMessage), true, false);

		User userReq = new User();
        userReq.password = AppUtils.md5(newPassword);
		userReq.oldPassword = oldPassword;
        new ChangePasswordTask(userReq).execute();
    }
	
	public static ChangePasswordFragment newInstance() {
		ChangePasswordFragment fragment = new ChangePasswordFragment();
		return fragment;
	}

	public ChangePasswordFragment() {}

	private void navigateBack()
    {
        this.listener.onBack();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // A click listener makes the root clickable, so taps on it are consumed instead of
        // reaching views behind it.
        view.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {}
        });

        LinearLayout containerLayout = view.findViewById(R.id.formContainer);
        int containerId = containerLayout.getId();

        int currentPasswordTitle = R.string.currentPasswordLabel;
        currentPasswordField = InputFieldFragment.create2(this.getString(currentPasswordTitle), "", InputFieldFragment.FieldKind.EsPassword);
        // replaceFragment adds, so these four calls stack the three fields and the link in this
        // order.
        this.replaceFragment(containerId, currentPasswordField);

        int newPasswordTitle = R.string.newPasswordLabel;
        newPasswordField = InputFieldFragment.create2(this.getString(newPasswordTitle), "", InputFieldFragment.FieldKind.EsPassword);
        this.replaceFragment(containerId, newPasswordField);

        int passwordConfirmTitle = R.string.confirmPasswordLabel;
        confirmPasswordField = InputFieldFragment.create2(this.getString(passwordConfirmTitle), "", InputFieldFragment.FieldKind.EsPassword);
        this.replaceFragment(containerId, confirmPasswordField);

		int saveTitle = R.string.saveLabel;
        LinkFragment saveLayout = LinkFragment.create(this.getString(saveTitle));
		this.replaceFragment(containerId, saveLayout);
		
		saveLayout.setListener(new ActionListener() {
			
			@Override
			public void onAction() {
				
				// Compared as-is with the session value, so that value must be stored in the same
				// MD5 form for any typed password to pass.
				String currentPassword = AppUtils.md5(currentPasswordField.getText().toString());
				String storedPassword = SessionPrefs.getPassword(ChangePasswordFragment.this.getActivity());
				
				if(!currentPassword.equals(storedPassword))
				{
					AppUtils.showPopup(ChangePasswordFragment.this.getActivity(), ChangePasswordFragment.this.getString(R.string.errorTitle), ChangePasswordFragment.this.getString(R.string.wrongPasswordMessage));
					return;
				}
				
				// Returns without a message of its own when either validate() call is false.
				if(!newPasswordField.validate() || !confirmPasswordField.validate())
					return;
				
				final String newPassword = newPasswordField.getText();
				
				// Example: new "abc123" and confirm "abc124" show the mismatch dialog, and nothing
				// is sent.
				if(!newPassword.equals(confirmPasswordField.getText()))
				{
					AlertDialog dialog = new AlertDialog.Builder(ChangePasswordFragment.this.getActivity()).create();
					dialog.setTitle(ChangePasswordFragment.this.getString(R.string.errorTitle));
					dialog.setMessage(ChangePasswordFragment.this.getString(R.string.passwordMismatchMessage));
					dialog.setButton(AlertDialog.BUTTON_NEUTRAL, ChangePasswordFragment.this.getString(R.string.dialogButtonLabel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface popup, int which) {
							popup.dismiss();
						}
					});
					
					dialog.show();
					
					// getButton works only after show(), which is why the tint follows it.
					Button positive = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
					positive.setTextColor(AppUtils.getColorCompat(ChangePasswordFragment.this.getActivity(), R.color.accent));

					return;
				}

                // Compares the plain text, not the hashes, so resubmitting the current password is
                // rejected before any request.
                if(newPassword.equals(currentPasswordField.getText().toString()))
                {
                    AlertDialog dialog = new AlertDialog.Builder(ChangePasswordFragment.this.getActivity()).create();
                    dialog.setTitle(ChangePasswordFragment.this.getString(R.string.errorTitle));
                    dialog.setMessage(ChangePasswordFragment.this.getString(R.string.samePasswordMessage));
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, ChangePasswordFragment.this.getString(R.string.dialogButtonLabel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface popup, int which) {
                            popup.dismiss();
                        }
                    });

                    dialog.show();

                    Button positive = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    positive.setTextColor(AppUtils.getColorCompat(ChangePasswordFragment.this.getActivity(), R.color.accent));

                    return;
                }

				// Passes the hashed current password, not the typed text.
				sendPasswordChange(currentPassword, newPassword);
			}
		});

		return view;
	}

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // The fields are assigned in onCreateView, so they exist whenever a view was created to be
        // destroyed.
        currentPasswordField.hideKeyboard();
        newPasswordField.hideKeyboard();
        confirmPasswordField.hideKeyboard();
    }

    @Override
    public boolean shouldShowBackButton() {

        return true;
    }

    @Override
    public String getTitle(Resources res) {

        return res.getString(R.string.changePasswordTitle);
    }

    /**
     * hasNetwork is measured on the UI thread in onPreExecute. When it is false, the background
     * step skips the server call and apiResult stays null, and onPasswordChangeDone checks
     * hasNetwork before it reads apiResult.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Void, Void> {

        private boolean hasNetwork;
		private User request;
        private ApiResponse apiResult;

		private ChangePasswordTask(User request) {
			this.request = request;
		}

        /**
         * Runs on the background thread through doInBackground.
         */
        protected Void performPasswordChange(Void... params) {

            if (this.hasNetwork)
                this.apiResult = ServerApi.updateUser(this.request, ChangePasswordFragment.this.getActivity());

            return null;
        }

        protected void onPasswordChangeDone(Void result) {

			// Dismissed before the resumed check, so the dialog goes away even when the result is
			// dropped.
			if (ChangePasswordFragment.this.progressDialog != null)
                ChangePasswordFragment.this.progressDialog.dismiss();

            // While paused, the outcome is dropped: no popup, no navigation, and the screen stays
            // as it was.
            if(!ChangePasswordFragment.this.resumed)
                return;

            if (!this.hasNetwork)
                AppUtils.showPopup(ChangePasswordFragment.this.getActivity(), ChangePasswordFragment.this.getString(R.string.errorTitle), ChangePasswordFragment.this.getString(R.string.noConnectionMessage));
            else if(this.apiResult.isSuccess()) {

                // Success closes the screen through the host's onBack.
                navigateBack();
            }
            else
                AppUtils.showPopup(ChangePasswordFragment.this.getActivity(), ChangePasswordFragment.this.getString(R.string.errorTitle), ChangePasswordFragment.this.getString(R.string.requestFailedMessage));
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            this.hasNetwork = NetworkUtils.isNetworkAvailable(ChangePasswordFragment.this.getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {

            return performPasswordChange(params);
        }

        @Override
        protected void onPostExecute(Void result) {

            onPasswordChangeDone(result);
        }
    }
}
