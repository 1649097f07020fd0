/*
 * Lists the selected center's services of one kind, chosen by isPack, and opens checkout for a
 * tapped service. newInstance stores isPack and a promotion string in the arguments and onCreate
 * restores both. onCreateView adds a placeholder EmptyFragment, fills the headers from the
 * selected center and starts LoadPromotionTask only when a center exists. The task loads the
 * center's services through CenterApi on a worker thread and keeps TYPE_1 ones for packs or TYPE_2
 * ones otherwise. Back on the UI thread it removes the placeholder, then sorts and shows the list,
 * and showOffers may open an info popup.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.booking.Center;
import app.booking.Service;
import app.net.CenterApi;
import app.screens.AppUtils;
import app.screens.EmptyFragment;
import app.screens.NetworkUtils;
import app.screens.OrderLineAdapter;
import app.state.AppState;

/**
 * Lists the center's services, filtered to packs or to offers by isPack and sorted by machine.
 */
public class PromotionFragment extends BaseFragment {

    TextView titleView;
    TextView subtitleView;
    TextView typeView;
    ListView listView;

    private EmptyFragment contentFragment = null;

    /**
     * offers is a raw list of Service objects; the item click handler casts each item back to
     * Service.
     */
    private void showOffers(ArrayList offers) {

        listView.setAdapter(new OrderLineAdapter(getActivity(), offers));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Service service = (Service) listView.getItemAtPosition(i);

                // Only services whose status matches STATUS_0 go to checkout, carrying this
                // fragment's isPack and promotion; any other status gets a dialog with an empty
                // title.
                if (service.status.matches(Service.ServiceStatus.STATUS_0)) {
                    // Checkout
                    CheckoutFragment cp = CheckoutFragment.newInstanceWithPromotion(service, isPack, promotion);
                    listener.onSwitchFragment(cp);
                } else {
                    showMessageDialog("", getString(R.string.serviceUnavailableMessage));
                }
            }
        });

        // Show the info popup unless the user asked not to see it again
        if (AppState.getInstance().selectedCenter != null && !AppState.getInstance().selectedCenter.busy &&
                !getActivity().getSharedPreferences("fenvirio_prefs", 0).getBoolean("noVolverAMostrar", false))
        {
            // Reads the private "fenvirio_prefs" file; a missing key defaults to false, so the
            // popup shows until that key is set to true. The key name is also passed to the popup,
            // and the popup is shown through the activity's framework FragmentManager.
            PopUpDialogFragment.newInstanceWithOptions(false, getString(R.string.promotionInfoMessage), "OK", "", true, "noVolverAMostrar").show(getActivity().getFragmentManager(), "PopUp");
        }
    }

    /**
     * Sorts in place, numerically by machine, then by centerServiceId. Example: machines "10" and
     * "2" put "2" first, where a string order would put "10" first. Both fields must parse as
     * integers, or parseInt throws NumberFormatException.
     */
    private void sortServices(List<Service> serviceList) {
        Collections.sort(serviceList, new Comparator<Service>() {
            @Override
            public int compare(Service obj1, Service obj2) {
                int compareMachines = Integer.compare(Integer.parseInt(obj1.machine), Integer.parseInt(obj2.machine));

                if (compareMachines != 0) {
                    // Different machines, return their comparison
                    return compareMachines;
                } else {
                    // Same machine, compare by center service id
                    return Integer.compare(Integer.parseInt(obj1.centerServiceId), Integer.parseInt(obj2.centerServiceId));
                }
            }
        });
    }

    /**
     * Without a promotion, an empty string is stored.
     */
    public static PromotionFragment newInstance(boolean isPack) { return newInstance(isPack, ""); }

    /**
     * isPack is set on the field and stored under "tipo"; onCreate reads it back from the
     * arguments, so both keys must match onCreate.
     */
    public static PromotionFragment newInstance(boolean isPack, String promotion) {
        PromotionFragment fragment = new PromotionFragment();
        fragment.isPack = isPack;
        Bundle args = new Bundle();
        args.putBoolean("tipo", isPack);
        args.putString("promotion", promotion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isPack = getArguments().getBoolean("tipo");
            // getString returns null when the key is missing, so promotion can end up null only if
            // the arguments lack it.
            promotion = getArguments().getString("promotion");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_promotion, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swallow clicks on the background
            }
        });

        // Insert the empty fragment
        RelativeLayout container_layout = rootView.findViewById(R.id.promotionContainer);
        int containerId = container_layout.getId();

        contentFragment = EmptyFragment.newInstance();

        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(containerId, contentFragment);
        transaction.commit();

        titleView = rootView.findViewById(R.id.promotionTitleView);
        subtitleView = rootView.findViewById(R.id.promotionSubtitleView);

        typeView = rootView.findViewById(R.id.promotionTypeView);
        // The type label comes from isPack: pack for true, offer for false.
        typeView.setText(getString(isPack ? R.string.pack : R.string.offer));

        listView = rootView.findViewById(R.id.promotionListView);

        Center center = AppState.getInstance().selectedCenter;

        // Without a selected center no task starts, so the placeholder added above is not removed
        // here and the list stays empty.
        if (center != null) {
            titleView.setText(center.name);
            subtitleView.setText(center.town);

            // Load the services
            LoadPromotionTask cmd = new LoadPromotionTask(center.centerId, isPack);
            // The task receives centerId and isPack as they are now; later changes to the field do
            // not affect it.
            cmd.execute();
        }

        // Titles
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaBold.ttf");

        TextView headerView = ((TextView)rootView.findViewById(R.id.headerView));
        headerView.setTypeface(typeface);

        return rootView;
    }

    @Override
    public boolean shouldShowBackButton() { return true; }

    @Override
    public String getTitle(Resources resources) {
        // The toolbar title also follows isPack, using pack2 for packs and offerTitle otherwise.
        return resources.getString(isPack ? R.string.pack2: R.string.offerTitle);
    }

    /**
     * Package-visible fields declared after their use; newInstance, onCreate and the click handler
     * all read or write them.
     */
    boolean isPack;
    String promotion;

    private class LoadPromotionTask extends AsyncTask<Void, Void, Void> {

        private boolean connected;
        private String centerId;
        /**
         * Holds its own copy of isPack, taken when the task is created.
         */
        private boolean isPack;
        /**
         * Stays null when offline; otherwise it is a new list built in doInBackground.
         */
        private ArrayList services;

        private LoadPromotionTask(String centerId, boolean isPack) {
            this.centerId = centerId;
            this.isPack = isPack;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (connected) {
                services = new ArrayList<>();

                ArrayList<Service> localServices = CenterApi.loadTickets(centerId);

                for (Service s : localServices) {

                    // && binds tighter than ||, so this means (isPack and PACK) or (not isPack and
                    // OFFER).
                    if (isPack && s.serviceType.matches(Service.ServiceType.TYPE_1) ||
                            !isPack && s.serviceType.matches(Service.ServiceType.TYPE_2)) {
                        // Matching services keep the order returned by loadTickets; sorting
                        // happens later on the UI thread.
                        services.add(s);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The network check runs on the UI thread before background work, and the list is
            // hidden until results arrive.
            connected = NetworkUtils.isNetworkAvailable(getActivity());
            services = null;
            listView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onLoadResult(aVoid);
        }

        protected void onLoadResult(Void aVoid) {

            // If the fragment is not resumed, the result is dropped and the placeholder stays.
            if (resumed) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.remove(contentFragment);
                transaction.commit();

                if (!connected) {
                    // Offline errors use AppUtils.showPopup with the activity, not the inherited
                    // message dialog.
                    AppUtils.showPopup(getActivity(), getString(R.string.errorTitle), getString(R.string.errorMessage));
                }
                else if (services != null) {
                    listView.setVisibility(View.VISIBLE);
                    sortServices(services);
                    showOffers(services);
                }
                else {
                    // Reached only if the task was connected but services stayed null.
                    listView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
