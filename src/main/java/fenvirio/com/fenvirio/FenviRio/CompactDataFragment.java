/*
 * Shows a read-only summary of the user profile held in AppState, with the header and bottom
 * buttons hidden, above a list of saved payment cards that each open a card screen when tapped.
 * onCreateView looks up the text views, wires the navigation buttons, puts a FragmentContainer
 * into items_container, fills it with loadItems and then copies the user's fields into the views
 * with bindData. Both loadItems and bindData read AppState.getInstance().user when they are
 * called, so calling either again shows the current state.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.booking.Payment;
import app.booking.User;
import app.forms.ActionRowFragment;
import app.forms.FragmentContainer;
import app.forms.RowListener;
import app.state.AppState;

public class CompactDataFragment extends BaseFragment {

   	FragmentContainer itemsList;
	
   	int containerId;
   	
   	ImageView backButton;
   	ImageView menuButton;

   	TextView nameText;
   	TextView emailText;
	TextView phoneText;
	TextView addressText;
	TextView cityText;
	TextView postalCodeText;
	TextView invoiceNameText;
	TextView invoiceTaxIdText;
	CheckBox invoiceCheck;
	
   	LinearLayout itemsContainer;
	
	/**
	 * Passes step code 112 to the listener. It is reached only from the action button, which
	 * onCreateView hides.
	 */
	private void goBack() {
		listener.onStepChanged(112);
	}

	public static CompactDataFragment newInstance() {
			
		CompactDataFragment fragment=new CompactDataFragment();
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
        View view=inflater.inflate(R.layout.data_view,container,false);
        RelativeLayout header=view.findViewById(R.id.header_layout);
        header.setVisibility(View.GONE);
    	
      
    	nameText=view.findViewById(R.id.name_text);
    	emailText=view.findViewById(R.id.email_text);
    	phoneText=view.findViewById(R.id.phone_text);
    	addressText=view.findViewById(R.id.address_text);
    	cityText=view.findViewById(R.id.city_text);
    	postalCodeText=view.findViewById(R.id.postal_code_text);
    	invoiceNameText=view.findViewById(R.id.invoice_name_text);
    	invoiceTaxIdText=view.findViewById(R.id.invoice_tax_id_text);
    	
        invoiceCheck=view.findViewById(R.id.invoice_check);

        backButton=view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button passes step code 110 to the listener.
				listener.onStepChanged(110);
			}
		});
    	
        Button button=view.findViewById(R.id.action_button);
        button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
				
			}
		});    	
        // The action button and the bottom button bar are both removed from the layout with GONE
        // in this compact view.
        button.setVisibility(View.GONE);
        LinearLayout bottomButtons=view.findViewById(R.id.bottom_buttons);
        bottomButtons.setVisibility(View.GONE);
        
        menuButton=view.findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PaymentWebFragment fragment=PaymentWebFragment.newInstance();
   	 	        listener.onSwitchFragment(fragment);
			}
		});
		
        itemsContainer=view.findViewById(R.id.items_container);
		// The container's view id is where replaceFragment places itemsList. itemsList must exist
		// before loadItems, because loadItems first calls removeChildren on it.
		this.containerId=itemsContainer.getId();
		itemsList=FragmentContainer.create();
		replaceFragment(containerId, itemsList);
		loadItems();
        
  		bindData();
  		
        return view;
    }


	@Override
	public boolean shouldShowBackButton() {
		return true;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.menu);
	}    
	
	/**
	 * Rebuilds the card list. It clears itemsList before any check, so calling it twice gives no
	 * duplicate rows. With no user or no payment list it leaves the list empty. Otherwise each
	 * payment becomes one ActionRowFragment that shows its cardReference and alias.
	 */
	public void loadItems()
	{
	      

		User user=AppState.getInstance().user;
        itemsList.removeChildren();
		if (user==null) return;
		ArrayList<Payment> list=user.payments;
		if (list==null) return;
		for(Payment item : list)
		{
			// Only the id is captured. On click the payment is looked up again through
			// AppState.findPayment, so the card screen gets whatever AppState holds at that
			// moment.
			final String paymentId=item.paymentId;
			String name=item.alias;
			// An empty alias is replaced by the unnamed-card string. For example, alias "" gives a
			// row titled with R.string.unnamed_card.
			if (name.equals("")) name=getString(R.string.unnamed_card);
			ActionRowFragment row=ActionRowFragment.create(item.cardReference, name);
			itemsList.addChild(row);
			row.setListener(new RowListener() {
			
				@Override
				public void onRowClicked() {
   	 	        CardFragment fragment=CardFragment.newInstance(AppState.getInstance().findPayment(paymentId), true);
   	 	        listener.onSwitchFragment(fragment);
					
				}
			});
		}
		
	}
	
	/**
	 * Copies the AppState user into the text views and the invoice checkbox. Unlike loadItems it
	 * does not check for a null user, so a user must be present.
	 */
	public void bindData()
	{
		User user=AppState.getInstance().user;
		nameText.setText(user.name);
		emailText.setText(user.email);
		phoneText.setText(user.address);
		addressText.setText(user.town);
		cityText.setText(user.province);
		postalCodeText.setText(user.postalCode);
		invoiceCheck.setChecked(user.invoiceRequested);
		if (user.invoiceRequested)
		{
			invoiceTaxIdText.setVisibility(View.VISIBLE);
			invoiceNameText.setVisibility(View.VISIBLE);
			invoiceTaxIdText.setText(user.taxId);
			invoiceNameText.setText(user.companyName);
		} else {
			// INVISIBLE keeps the invoice lines' space in the layout and leaves any text they held
			// before, so the layout does not shift when the checkbox state changes.
			invoiceTaxIdText.setVisibility(View.INVISIBLE);
			invoiceNameText.setVisibility(View.INVISIBLE);
 
			
		}
	}

}
