/*
 * Lists the user's saved payments as rows. Tapping a row fetches that payment from AppState by its
 * id, reports it to an optional listener, and navigates back.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.booking.Payment;
import app.forms.ActionRowFragment;
import app.forms.RowListener;
import app.state.AppState;

public class ServiceFragment extends BaseFragment {


    private ServiceSelectedListener selectedListener;

    public interface ServiceSelectedListener {
        void onServiceSelected(Payment aPayment);
    }

    /**
     * The arguments bundle is set but left empty, since this fragment takes no parameters.
     */
    public static ServiceFragment newInstance() {
        ServiceFragment fragment = new ServiceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payments, container, false);
        // The empty click listener makes the root view consume taps, so taps on its blank areas
        // stop here.
        view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Consume clicks
                }
        });

        // Set the item rows
        LinearLayout container2 = view.findViewById(R.id.payment_list);
        int parentId =  container2.getId();
        // Loop through items and add them to the container
        ArrayList<Payment> payments = AppState.getInstance().user.payments;
        for (Payment payment : payments) {
            // Only the id is captured for each row. The click looks the payment up again in
            // AppState, so it gets whatever object AppState holds at that moment.
            String paymentId = payment.paymentId;
            // Each row shows the card reference and alias, and is added with the list container's
            // id.
            ActionRowFragment fragment = ActionRowFragment.create(payment.cardReference, payment.alias);
            replaceFragment(parentId, fragment);
            fragment.setListener(new RowListener(){
                @Override
                public void onRowClicked(){
                    Payment selected = AppState.getInstance().findPayment(paymentId);
                    notifySelected(selected);
                }
            });
        }
        return view;
    }

    @Override
    public boolean shouldShowBackButton() {
        return true;
    }

    @Override
    public String getTitle(Resources aRes) {
        return aRes.getString(R.string.payment_title);
    }

    /**
     * The listener is optional, but onBack is called either way, so a selection always leaves this
     * screen.
     */
    public void notifySelected(Payment aPayment){
        if(selectedListener != null){
            selectedListener.onServiceSelected(aPayment);
        }
        listener.onBack();
    }

    public void setSelectedListener(ServiceSelectedListener aListener) {
        selectedListener = aListener;
    }

}
