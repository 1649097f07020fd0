/*
 * Shows the add-card screen and sends a tap on its card area to a payment web screen through the
 * listener inherited from BaseFragment. newInstance builds the fragment with an empty argument
 * bundle, and onCreateView inflates the layout and attaches two click handlers.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ActionFragment extends BaseFragment {
	
   	LinearLayout containerLayout;
    
   	public static ActionFragment newInstance() {
			
   		ActionFragment fragment=new  ActionFragment();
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
        View view=inflater.inflate(R.layout.add_card,container,false);
 		// An empty handler makes the root view clickable, so taps on it stop here instead of
 		// reaching views behind this screen.
 		view.setOnClickListener(new OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				// do nothing
 			}
 		});
   		
 		containerLayout=view.findViewById(R.id.add_card_layout);
 	 
 		containerLayout.setOnClickListener(new OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 		   	     
 	   	         // Each tap builds a new PaymentWebFragment and asks the listener to switch to it.
 	   	         PaymentWebFragment fragment=PaymentWebFragment.newInstance();
	 	        listener.onSwitchFragment(fragment);
 					
 				}
 			
 		});
 	 		
		return view;
    }

	@Override
	public boolean shouldShowBackButton() {
		return true;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.add_card);
	}    



}
