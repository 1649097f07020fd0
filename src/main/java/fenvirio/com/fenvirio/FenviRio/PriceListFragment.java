/*
 * Shows a balance total and a list of wallet movements loaded in the background. onCreateView
 * inflates the layout, adds an EmptyFragment into the price container as a placeholder while data
 * loads, and starts LoadPricesTask. That task checks the network on the UI thread, asks ServerApi
 * for balance and movements only when connected, then removes the placeholder and either shows an
 * error dialog or fills the list and total. Results are applied only while the inherited resumed
 * flag is true. The two buttons pass fixed values to the listener's onStepChanged and are hidden
 * when no center is selected.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.json.JSONArray;

import app.booking.Center;
import app.net.ServerApi;
import app.screens.EmptyFragment;
import app.screens.JsonOrderAdapter;
import app.screens.NetworkUtils;
import app.state.AppState;

public class PriceListFragment extends BaseFragment {

    ListView listView;
    TextView totalView;
    LinearLayout decreaseButton;
    LinearLayout increaseButton;
    ImageView icon;
    private JsonOrderAdapter adapter;

    private EmptyFragment contentFragment = null;

    /**
     * A new adapter replaces the old one on each call. The total uses the default locale, so 12.5f
     * may show as "12.50 €" or "12,50 €".
     */
    private void showPrices(float total, JSONArray orders) {

        adapter = new JsonOrderAdapter(getContext(), orders, getResources());
        listView.setAdapter(adapter);

        // onLoadResult already checks resumed, so for calls from the task this check always
        // passes.
        if (resumed) {
            String text = String.format("%.2f", total) + " €";
            totalView.setText(text);
            totalView.setVisibility(View.VISIBLE);
        }
    }

    public static PriceListFragment newInstance() {
        PriceListFragment fragment = new PriceListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_price_list, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swallow clicks on the background
            }
        });

        listView = rootView.findViewById(R.id.priceListView);

        // Insert the empty fragment
        RelativeLayout container_layout = rootView.findViewById(R.id.priceContainer);
        // The container's view id is the target for adding the placeholder fragment.
        int containerId = container_layout.getId();

        contentFragment = EmptyFragment.newInstance();

        // The placeholder goes through the parent fragment manager, the same one that holds this
        // fragment, and commit runs later, not immediately.
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(containerId, contentFragment);
        transaction.commit();

        totalView = rootView.findViewById(R.id.priceTotalView);
        // INVISIBLE keeps the total's layout space reserved until showPrices makes it visible.
        totalView.setVisibility(View.INVISIBLE);

        decreaseButton = rootView.findViewById(R.id.decreaseQuantityButton);
        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values 30 here and 100 on the other button are passed as is to the inherited
                // listener, which is not null-checked.
                listener.onStepChanged(30);
            }
        });

        increaseButton = rootView.findViewById(R.id.increaseQuantityButton);
        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onStepChanged(100);
            }
        });

        Center center = AppState.getInstance().selectedCenter;

        // Only the buttons are hidden; the price task below still runs without a center.
        if (center == null) {
            decreaseButton.setVisibility(View.INVISIBLE);
            increaseButton.setVisibility(View.INVISIBLE);
        }

        // A new task is created each time the view is built, since an AsyncTask instance can be
        // executed only once.
        LoadPricesTask cmd = new LoadPricesTask();
        cmd.execute();

        icon = rootView.findViewById(R.id.priceIconView);
        icon.setAlpha(1.0f);
        // Tints the price icon with the unselected color at full opacity.
        icon.setColorFilter(getContext().getResources().getColor(R.color.colorUnselected));

        return rootView;
    }

    @Override
    public boolean shouldShowBackButton() { return true; }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.priceListTitle);
    }

    /**
     * onPreExecute runs on the UI thread, doInBackground on a worker thread, and onPostExecute
     * back on the UI thread, so the fields set earlier are read in that order.
     */
    private class LoadPricesTask extends AsyncTask<Void, Void, Void> {

        private boolean connected;
        private JSONArray orders;
        private ArrayList items;
        private float total;

        @Override
        protected Void doInBackground(Void... params)
        {
            // When offline nothing is fetched, so total stays 0 and orders stays null;
            // onLoadResult shows an error instead of using them.
            if (connected) {
                total = ServerApi.getBalance();
                orders = ServerApi.getWalletMovements();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            connected = NetworkUtils.isNetworkAvailable(getActivity());
            items = null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Delegates to onLoadResult with the unused Void result.
            onLoadResult(aVoid);
        }

        protected void onLoadResult(Void aVoid) {

            // If the fragment is not resumed, the result is dropped and the placeholder is left in
            // place.
            if (resumed) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.remove(contentFragment);
                transaction.commit();

                // The offline case shows the inherited message dialog; otherwise the fetched total
                // and orders are displayed.
                if (!connected) {
                    showMessageDialog(getString(R.string.errorTitle), getString(R.string.errorMessage));
                }
                else {
                    showPrices(total, orders);
                }
            }
        }
    }
}
