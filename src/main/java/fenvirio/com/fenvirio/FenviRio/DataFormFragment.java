/*
 * Edits the user's profile. onCreateView fills fields_container with field fragments prefilled
 * from the AppState user, and puts the invoice fields in a nested container that is used only
 * while the invoice option is checked. Saving validates the fields, copies them into a new User,
 * shows a blocking progress dialog and runs SaveDataTask. The task checks connectivity on the UI
 * thread, calls ServerApi.changeUser in the background, then either goes back or shows a pop-up.
 * The extraFieldsShown flag records whether the invoice fields have been created, and
 * setExtraFieldsVisible, onPause and onCreateView all depend on it.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.api.ApiResponse;
import app.booking.User;
import app.forms.ActionListener;
import app.forms.DatePickerFragment;
import app.forms.FieldCallback;
import app.forms.FragmentContainer;
import app.forms.InputFieldFragment;
import app.forms.LinkFragment;
import app.forms.OptionFragment;
import app.net.ServerApi;
import app.state.AppState;
import app.screens.AppUtils;
import app.screens.NetworkUtils;

public class DataFormFragment extends BaseFragment {



   	InputFieldFragment nameField;

	InputFieldFragment emailField;

	InputFieldFragment phoneField;

	InputFieldFragment addressField;

	InputFieldFragment cityField;

	InputFieldFragment postalCodeField;

	InputFieldFragment invoiceNameField;

	InputFieldFragment invoiceTaxIdField;

	DatePickerFragment dateField;

	OptionFragment invoiceToggle;

	/**
	 * Follows the invoice toggle. It starts from user.invoiceRequested and is updated on every
	 * change of the toggle.
	 */
	boolean invoiceRequired;

	LinkFragment modifyButton;

	LinkFragment saveButton;

   	private int containerId;

   	FragmentContainer extraFieldsContainer;

   	
   	/**
   	 * Becomes true once the two invoice fields exist. After that they are only shown or hidden,
   	 * never created again.
   	 */
   	private boolean extraFieldsShown;
   	


	/**
	 * Set by submitData and dismissed when SaveDataTask finishes. It stays null until the first
	 * save.
	 */
	private ProgressDialog progressDialog=null;
	

	/**
	 * Runs one save. onPreExecute records network availability in succeeded. When it is false,
	 * doInBackground skips the server call and result stays null. showResult tests succeeded
	 * before it reads result, so the offline path never touches the null result.
	 */
	private class SaveDataTask extends AsyncTask<Void,Void,Void>
	{
		private User data;

		private ApiResponse result;

		private boolean succeeded;

		private SaveDataTask(User user)
		{
			data=user;
			
		}

		protected Void saveData(Void... i )
		{
			if (this.succeeded) result=ServerApi.changeUser(data);
			return null;
		}

		protected void showResult(Void result)
		{
			if (progressDialog!=null) progressDialog.dismiss();
			// The progress dialog is dismissed in every case, but pop-ups and navigation happen
			// only while the inherited resumed flag is true.
			if (resumed)
			{
				if (!this.succeeded) 
				{
					PopUpDialogFragment.newInstance(false, getString(R.string.no_connection), "OK", "").show(getActivity().getFragmentManager(), "PopUp");
				}	
				else
				{
					// There are three outcomes: offline shows the no-connection pop-up, a server
					// response that is not a success shows the internet-error pop-up, and a
					// success goes back through listener.onBack.
					if (this.result.isSuccess()) returnToMenu(); else
					{
						PopUpDialogFragment.newInstance(false, getString(R.string.error_internet), "OK", "").show(getActivity().getFragmentManager(), "PopUp");
					}
				}
			}
		}	
		
		@Override
		protected Void doInBackground(Void... params) {
			return saveData(params);
		}		
		
		protected void onPostExecute(Void result) {
			showResult(result);
		}
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        this.succeeded=NetworkUtils.isNetworkAvailable(getActivity());
	    }
	}

	/**
	 * Stops at the first field that fails validation and saves nothing. Name and email are always
	 * checked. The invoice fields are checked only when the toggle is on; otherwise companyName
	 * and taxId stay null.
	 */
	private void submitData() {
		AppUtils.logInfo("DATOS DoModificarDatos");
		if (!nameField.validate()) return;
		if (!emailField.validate()) return;
	 
		String email=emailField.getText();
		String name=nameField.getText();
		String phone=phoneField.getText();
		String address=addressField.getText();
		String city=cityField.getText();
		String postalCode=postalCodeField.getText();
		String birth= "";
		String companyName=null;
		String taxId=null;
		
		// A null or empty date value becomes "", so birthDate is never null in the User that is
		// sent.
		if ((dateField.getValue()==null) || (dateField.getValue()==""))
		{birth="";}
		else {birth=dateField.getValue();	}
		
		boolean invoiceRequested=this.invoiceToggle.isChecked();
		if (invoiceRequested)
		{
			if (!invoiceNameField.validate()) return;
			if (!invoiceTaxIdField.validate()) return;
			companyName=invoiceNameField.getText();
			taxId=invoiceTaxIdField.getText();
			
		}
		// Builds a fresh User instead of changing the one in AppState. Fields not assigned here
		// keep whatever new User() gives them.
		User user=new User();
		user.email=email;
		user.name=name;
		user.address=phone;
		user.town=address;
		user.province=city;
		user.postalCode=postalCode;
		user.invoiceRequested=invoiceRequested;
		user.birthDate=birth;
		if (invoiceRequested)
		{
			
			user.companyName=taxId;
			user.taxId=companyName;
		}
		

	    // The arguments true and false make the dialog indeterminate and not cancelable, so the
	    // user waits until SaveDataTask dismisses it.
	    progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.ld_save), true,false);
		new SaveDataTask(user).execute();
	}
	
	/**
	 * The first request to show creates the two invoice fields from the AppState user and returns
	 * without changing visibility. Later calls only switch the container between VISIBLE and GONE.
	 * For example, off, then on, off, on goes: create, GONE, VISIBLE.
	 */
	private void setExtraFieldsVisible(boolean visible)
	{
		
		if (visible)
		{
			if (!extraFieldsShown)
			{
    	         User user=AppState.getInstance().user;

    			invoiceNameField=InputFieldFragment.create2(getResources().getString(R.string.taxid),user.taxId, InputFieldFragment.FieldKind.Short);
    			extraFieldsContainer.addChild(invoiceNameField);

    			invoiceTaxIdField=InputFieldFragment.create2(getResources().getString(R.string.company_name),user.companyName, InputFieldFragment.FieldKind.Short);
    			extraFieldsContainer.addChild(invoiceTaxIdField);
    			extraFieldsShown=true;

    			return;
			}
			extraFieldsContainer.setVisibility(View.VISIBLE);
			return;
		}
		// Hiding before the fields exist does nothing, because the container has no children yet.
		if (!extraFieldsShown) return;
		extraFieldsContainer.setVisibility(View.GONE);
		return;
	}


   	private void returnToMenu() {
   		listener.onBack();
	}
   	
   	public static DataFormFragment newInstance() {
			
			DataFormFragment fragment=new DataFormFragment();
	        Bundle args=new Bundle();
	        fragment.setArguments(args);
			return fragment;
	    }   	
    
   	@Override
   	public void onCreate(Bundle savedInstanceState){
   		super.onCreate(savedInstanceState);
	}    


    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.data_form,container,false);
 		// An empty handler makes the form's root clickable, so taps on empty areas stop here.
 		view.setOnClickListener(new OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				// do nothing
 			}
 		});
 		
 		LinearLayout scroll=view.findViewById(R.id.fields_container);
 		this.containerId=scroll.getId();
 		// A user must be present in AppState, because every field below is prefilled from it.
 		final User user=AppState.getInstance().user;
 		AppUtils.logInfo("DATOS. iDinamicID:: "+containerId);

 		nameField=InputFieldFragment.create2(getResources().getString(R.string.name),user.name, InputFieldFragment.FieldKind.Short);
 		replaceFragment(containerId,nameField);
 		
 		AppUtils.logInfo("DATOS. iDinamicID:: "+containerId);
 		emailField=InputFieldFragment.create2(getResources().getString(R.string.email), user.email, InputFieldFragment.FieldKind.EsMail);
 		replaceFragment(containerId,emailField);

		String birth="";

		if (user.birthDate==null ||user.birthDate=="")
		{birth="";}
		else {birth=user.birthDate;	}

 		// The date field is given "" instead of a null or empty birth date.
 		this.dateField=DatePickerFragment.create(this.getString(R.string.birth_date), this.getString(R.string.birth_date), birth, DatePickerFragment.DisplayMode.EsDate);
     	replaceFragment(containerId,dateField);

 		phoneField=InputFieldFragment.create2(getResources().getString(R.string.phone), user.address, InputFieldFragment.FieldKind.Short);
 		replaceFragment(containerId,phoneField);

 		addressField=InputFieldFragment.create2(getResources().getString(R.string.town), user.town, InputFieldFragment.FieldKind.Short);
 		replaceFragment(containerId,addressField);

 		cityField=InputFieldFragment.create2(getResources().getString(R.string.province),user.province, InputFieldFragment.FieldKind.Short);
		replaceFragment(containerId,cityField);
		
 		postalCodeField=InputFieldFragment.create2(getResources().getString(R.string.postal_code), user.postalCode, InputFieldFragment.FieldKind.Short);
		replaceFragment(containerId, postalCodeField);

		invoiceRequired=user.invoiceRequested;

		
		AppUtils.logInfo("DATOS: fACTURA: "+invoiceRequired);
		
		this.invoiceToggle=OptionFragment.createCheckable(getResources().getString(R.string.need_invoice), invoiceRequired);
		replaceFragment(containerId,invoiceToggle);
	 		
    	// Each change of the toggle updates invoiceRequired and shows or hides the invoice fields
    	// to match.
    	invoiceToggle.setListener(new FieldCallback() {
			
			@Override
			public void onValueChanged() {
		         invoiceRequired=invoiceToggle.isChecked();
		         setExtraFieldsVisible(invoiceRequired);
				
			}

			@Override
			public void onLabelClicked() {
 
				
			}
		});
		
		// If the user already asked for an invoice, the fields are created here and the flag is
		// set, so a later toggle only changes visibility.
		extraFieldsContainer=FragmentContainer.create();
		replaceFragment(containerId,extraFieldsContainer);
		if (invoiceRequired)
		{
			extraFieldsShown=true;

			invoiceNameField=InputFieldFragment.create2(getResources().getString(R.string.taxid),user.taxId, InputFieldFragment.FieldKind.Short);
			extraFieldsContainer.addChild(invoiceNameField);

			invoiceTaxIdField=InputFieldFragment.create2(getResources().getString(R.string.company_name),user.companyName, InputFieldFragment.FieldKind.Short);
			extraFieldsContainer.addChild(invoiceTaxIdField);
		} else extraFieldsShown=false;

		
		modifyButton=LinkFragment.create(getResources().getString(R.string.change_email_password));
		replaceFragment(containerId,modifyButton);
	 		
		modifyButton.setListener(new ActionListener() {
			
			@Override
			public void onAction() {
				
				// Passes step code 111 to the listener.
				listener.onStepChanged(111);
			}
		});
	 		
   		saveButton=LinkFragment.create(getResources().getString(R.string.save));
   		replaceFragment(containerId,saveButton);
		saveButton.setListener(new ActionListener() {
			
			@Override
			public void onAction() {
  
			 submitData();
			}
		});
		
		return view;
    }

    @Override
    public void onPause(){
    	super.onPause();
    	nameField.hideKeyboard();
    	emailField.hideKeyboard();
    	phoneField.hideKeyboard();
    	cityField.hideKeyboard();
    	addressField.hideKeyboard();
    	// The invoice fields are touched only when extraFieldsShown is true, because before that
    	// they are null.
    	if (extraFieldsShown) { invoiceNameField.hideKeyboard();invoiceTaxIdField.hideKeyboard(); }
     }

	@Override
	public boolean shouldShowBackButton() {
		return true;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.payment_methods);
	}    

}
