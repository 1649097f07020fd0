/*
 * Builds the registration screen from child field fragments, validates their values and submits a
 * User to the server on a background task. onCreateView adds the fields to one container in
 * display order, wires the terms label to open a terms page in an overlay container, and wires the
 * register link to validateAndSubmit. validateAndSubmit checks the fields and the terms box,
 * submitForm builds the request and shows a progress dialog, and SubmitTask sends it and reports
 * the outcome in a popup. resetMessage undoes the title and overlay change made when the terms
 * page opened.
 */
package app.screens;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiResponse;
import app.booking.User;
import app.forms.ActionListener;
import app.forms.DatePickerFragment;
import app.forms.FieldCallback;
import app.forms.InputFieldFragment;
import app.forms.InputFieldFragment.FieldKind;
import app.forms.LinkFragment;
import app.forms.OptionFragment;
import app.net.ServerApi;
import fenvirio.com.fenvirio.FenviRio.R;
import app.state.AppState;
import fenvirio.com.fenvirio.FenviRio.PopUpDialogFragment;

public class RegistrationFragment extends Fragment {
    InputFieldFragment firstField;
    InputFieldFragment secondField;
    InputFieldFragment passwordField;
    /**
     * Takes the welcomeCodeLabel input, whose text is sent as the request's welcomeCode.
     */
    InputFieldFragment addressField;
    DatePickerFragment dateField;
    OptionFragment termsField;
    LinkFragment acceptField;
    private ProgressDialog progressDialog = null;
    private FrameLayout webContainer;
    /**
     * Id of the layout that every field fragment is added to, read in onCreateView.
     */
    private int containerId;
    private TextView messageView;
    /**
     * Filled from the arguments in onCreate; initialPassword, when present, prefills the email
     * field.
     */
    private String initialUser;
	private String initialPassword;

	/**
	 * Sends one registration request: the network check runs on the UI thread before the
	 * background call, and the result is handled back on the UI thread.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void> {
		private User request;
		private ApiResponse response;
		private boolean isConnected;

		private SubmitTask(User usr) {
			this.request = usr;
		}   

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isConnected = NetworkUtils.isNetworkAvailable(getActivity());
		}
   
		@Override
		protected Void doInBackground(Void... params) {
			return sendRequest(params);
		}

		protected Void sendRequest(Void... params) {
			// When offline no request is made and response stays null; handleResult tests
			// isConnected first, so it never reads the null response.
			if (isConnected) {
				response = ServerApi.register(request, getString(R.string.languageCode));
			}

			return null;
		}
   
		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}
   
		protected void handleResult(Void result) {
			// Dismisses the non-cancelable dialog from submitForm before any result popup appears.
			if (progressDialog != null)
				progressDialog.dismiss();
			String errorMsg;
			if (!isConnected) {
				errorMsg = getString(R.string.noConnection);
			} else if (response.isSuccess()) {
				showPopUp();	
				return;
			} else if (!response.getStatusCode().equals(205)) {         	
				errorMsg = getString(R.string.registrationError);

				if ((response.getData() != null) &&
				(response.getData().getClass().equals(String.class)))
					errorMsg = (String)response.getData();
			} else
				errorMsg = getString(R.string.status205Message);

			PopUpDialogFragment dialog = PopUpDialogFragment.newInstance(false,
			errorMsg, "OK", "");

			FragmentManager fm = getActivity().getFragmentManager();
			dialog.show(fm, "PopUp");
		}
	}
   	/**
   	 * Adds rather than replaces, so each call appends another fragment to the same container and
   	 * the call order in onCreateView is the on-screen order; commit runs asynchronously.
   	 */
   	private void replaceFragment(int containerId, Fragment field) {
		androidx.fragment.app.FragmentTransaction ft = getParentFragmentManager().beginTransaction();
		ft.add(containerId, field);
		ft.commit();
	}
   	private void showPopUp() {
		// Leaves the registration screen by popping the back stack before the success popup is
		// shown on the activity's framework fragment manager.
		getActivity().getSupportFragmentManager().popBackStack();
		PopUpDialogFragment dialog = PopUpDialogFragment.newInstance(false,
		getString(R.string.registrationSuccess), "OK", "");

		FragmentManager fm = getActivity().getFragmentManager();
		dialog.show(fm, "PopUp");
	}

    private void validateAndSubmit() {
		// Only name, email and password are validated; welcome code and birth date are sent as
		// entered, and the terms alert only appears once those three fields pass.
		if (firstField.validate() && secondField.validate() &&
			passwordField.validate()) {
			String usr = firstField.getText();
			String email = secondField.getText();
			String pwd = passwordField.getText();
			String address = addressField.getText();
			String birthDate = dateField.getValue();

			if (!termsField.isChecked()) {
            	AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            	alertDialog.setTitle("Alert");
            	alertDialog.setMessage(getString(R.string.termsNotAccepted));
            	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                	new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                    	}
                	});

            	alertDialog.show();
            	// getButton returns the button only after show, so the color is applied once the
            	// dialog is displayed.
            	Button buttonPositif = alertDialog
                	.getButton(AlertDialog.BUTTON_NEUTRAL);
            	buttonPositif.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.alertButton));
            	return;
        	}
        	submitForm(usr, email, pwd, address, birthDate);
    	}
    }

    private void submitForm(String usr, String email, String pwd, String address,
			String birthDate) {
    	User submitRequest = new User();
    	submitRequest.email = email;
    	// password and oldPassword both get the same AppUtils.md5 of the typed password.
    	submitRequest.password = AppUtils.md5(pwd);
    	submitRequest.oldPassword = AppUtils.md5(pwd);
    	submitRequest.name = usr;
		submitRequest.welcomeCode = address;
		submitRequest.birthDate = birthDate;
		// The device token and deviceType are attached only when AppState holds a non-empty token.
		if (AppState.getInstance().deviceToken != null &&
			!AppState.getInstance().deviceToken.equals("")) {
			submitRequest.device = AppState.getInstance().deviceToken;
      		submitRequest.deviceType = "1";
		}

		firstField.hideKeyboard();
		secondField.hideKeyboard();
		passwordField.hideKeyboard();
		addressField.hideKeyboard();

		// Indeterminate and not cancelable, so it stays up until handleResult dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), "",
			getString(R.string.sendingRegistration), true, false);

		SubmitTask mAuthTask = new SubmitTask(submitRequest);
		mAuthTask.execute();
	}

	public static RegistrationFragment newInstance(String initialUser,
		String initialPassword) {
		RegistrationFragment rf = new RegistrationFragment();
		// 1. переносим аргументы в Bundle
		Bundle arguments = new Bundle();
		// Keys "1" and "2" must match the ones read back in onCreate.
		arguments.putString("1", initialUser);
		arguments.putString("2", initialPassword);

		// 2. устанавливаем Bundle как аргументы фрагмента
		rf.setArguments(arguments);

		return rf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Достаем аргументы фрагмента
		if (getArguments() != null) {
			initialUser = getArguments().getString("1");
			initialPassword = getArguments().getString("2");
		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_registration, container, false);
		// An empty click listener makes the root clickable, so touches on it are consumed instead
		// of reaching views underneath.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		messageView = view.findViewById(R.id.titleText);

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueNormal.ttf");
		messageView.setTypeface(font);
		ImageView button = view.findViewById(R.id.backButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		LinearLayout fieldContainer = view.findViewById(R.id.fieldContainer);
		containerId = fieldContainer.getId();

		String prefilledUser = (initialUser == null) ? "" : initialUser;
		firstField = InputFieldFragment.create2(getString(R.string.nameLabel), prefilledUser, FieldKind.Short);
		replaceFragment(containerId, firstField);

		// With an initial value the email field is built through createEditable; otherwise it
		// starts empty.
		if (initialPassword != null) {
			secondField = InputFieldFragment.createEditable(getString(R.string.emailPrefilledLabel), initialPassword,
				FieldKind.EsMail, false);
		} else {
			secondField = InputFieldFragment.create2(getString(R.string.emailLabel), "", FieldKind.EsMail);
		}
		replaceFragment(containerId, secondField);


		dateField = DatePickerFragment.create(getString(R.string.birthDateLabel), getString(R.string.birthDateLabel), "",
			DatePickerFragment.DisplayMode.EsDate);
		replaceFragment(containerId, dateField);


		passwordField = InputFieldFragment.create2(getString(R.string.passwordLabel), "", FieldKind.EsPassword);
		replaceFragment(containerId, passwordField);
		
		addressField = InputFieldFragment.create2(getString(R.string.welcomeCodeLabel), "", FieldKind.Short);
		replaceFragment(containerId, addressField);

		termsField = OptionFragment.createExpandable(getString(R.string.termsLabel));
		replaceFragment(containerId, termsField);

		acceptField = LinkFragment.create(getString(R.string.registerButton));
		replaceFragment(containerId, acceptField);
		webContainer = view.findViewById(R.id.webContainer);

		final RegistrationFragment self = this;
		   
		termsField.setListener(new FieldCallback() {
			@Override
			public void onValueChanged() {
				// do nothing
			}

			@Override
			public void onLabelClicked() {
				// Changes the title and shows the overlay container, then adds a WebFragment there
				// with a back-stack entry so back removes it; resetMessage reverts the title and
				// hides the container.
				messageView.setText(getString(R.string.termsTitle));
				webContainer.setVisibility(View.VISIBLE);
				WebFragment wf = WebFragment.newInstance(
					"https://app.laundry.example/redirect.php?funcion=ACUERDO&cadena=1&idioma=" +
					getString(R.string.languageCode), self);
				getActivity().getSupportFragmentManager().beginTransaction()
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.setCustomAnimations(R.anim.enter, 0, 0, R.anim.pop_exit)
					.add(R.id.webContainer, wf)
					.addToBackStack(null)
					.commit();
			}
		});
        acceptField.setListener(new ActionListener() {
			@Override
			public void onAction() {
				validateAndSubmit();
			}
		});

		return view;
    }
		
	public void resetMessage() {
		messageView.setText(getString(R.string.registrationTitle));
		webContainer.setVisibility(View.GONE);
	}
	}
