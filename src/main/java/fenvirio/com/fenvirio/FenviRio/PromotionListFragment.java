/*
 * Shows the promotions of the selected center in a list. Building the view adds an EmptyFragment
 * over the list container and starts LoadItemsTask. That task checks the network, fetches in the
 * background and, back on the UI thread, removes the cover and shows the rows or an error dialog.
 * A result that arrives while the fragment is not resumed is parked in pausedResult and replayed
 * by onResume. Tapping a row builds a screen for the promotion type and hands it to the host
 * listener; reloadContent repeats the load.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.api.ApiResponse;
import app.booking.Center;
import app.booking.Promotion;
import app.net.ServerApi;
import app.screens.EmptyFragment;
import app.screens.NetworkUtils;
import app.screens.PromotionListAdapter;
import app.screens.WebFragment;
import app.state.AppState;

/**
 * Lists the promotions for the current center; tapping a row opens the screen that matches the
 * promotion type.
 */
public class PromotionListFragment extends BaseFragment {

    /**
     * Found in onCreateView; the click listener and showItems both use it.
     */
    ListView listView;
    private PromotionListAdapter adapter;
    /**
     * Kept so reloadContent can find the container again.
     */
    private View rootView;
    /**
     * The cover currently shown; each load replaces this reference, and onLoadResult removes the
     * cover it points to.
     */
    private EmptyFragment contentFragment = null;
    private LoadItemsTask pausedResult = null;   // a load that ended while the screen was paused

    /**
     * A new adapter is built on every load, so a reload shows only the latest result and never
     * merges it with older rows.
     */
    private void showItems(ArrayList items) {
        // items comes straight from the server response as a raw list.
        adapter = new PromotionListAdapter(getContext(), items);
        listView.setAdapter(adapter);
    }

    public static PromotionListFragment newInstance() {
        // The arguments are empty; the center is read from AppState when the view is built.
        PromotionListFragment fragment = new PromotionListFragment();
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

        // Inflated with attachToRoot false; the fragment manager attaches it.
        rootView = inflater.inflate(R.layout.fragment_item_list2, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swallow clicks on the background
            }
        });

        listView = rootView.findViewById(R.id.itemListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows whose item is null are ignored, which also keeps promotion non-null in the
                // branches below.
                if (listView.getItemAtPosition(i) != null)
                {
                    // The cast relies on the adapter's list holding Promotion objects.
                    Promotion promotion = (Promotion)listView.getItemAtPosition(i);

                    // Every type except WEB needs a selected center; WEB links open even with no
                    // center.
                    if (promotion != null &&
                            !promotion.type.matches(Promotion.PromotionType.TYPE_0) &&
                            AppState.getInstance().selectedCenter == null) {

                        // Warn the user that no center is selected
                        PopUpDialogFragment.newInstance(false, getString(R.string.noCenterMessage), "OK", "").show(getActivity().getFragmentManager(), "PopUp");
                    }
                    else
                    {
                        // Stays null for unknown types, and for WEB promotions with no url or no
                        // network, so nothing is pushed.
                        Fragment fragment = null;

                        if (promotion.type.matches(Promotion.PromotionType.TYPE_1) ||
                                promotion.type.matches(Promotion.PromotionType.TYPE_2)) {
                            // TICKET and PACK open PromotionFragment with true; PROGRAMMED_WASH
                            // opens it with false.
                            fragment = PromotionFragment.newInstance(true, promotion.promotionId);
                        }
                        else if (promotion.type.matches(Promotion.PromotionType.TYPE_3)) {
                            fragment = PromotionFragment.newInstance(false, promotion.promotionId);
                        }
                        else if (promotion.type.matches(Promotion.PromotionType.TYPE_0)) {
                            // Web
                            String url = promotion.url;

                            // A null or empty url does nothing and shows no message.
                            if (url != null && !url.equals("")) {
                                // The network is checked here, before the page is pushed, so an
                                // offline tap shows the error dialog instead of opening the page.
                                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                                    showMessageDialog(getString(R.string.errorTitle), getString(R.string.errorMessage));
                                } else {
                                    fragment = WebFragment.newInstance(promotion.url);
                                }
                            }
                        }

                        // Show the selected item
                        if (fragment != null) {
                            // listener is inherited from BaseFragment and receives the new screen.
                            listener.onSwitchFragment(fragment);
                        }
                    }
                }
            }
        });

        // Insert the empty fragment
        RelativeLayout container_layout = rootView.findViewById(R.id.itemContainer);
        // The placeholder EmptyFragment fills the container until onLoadResult removes it.
        int containerId = container_layout.getId();

        contentFragment = EmptyFragment.newInstance();

        // The cover goes through the parent fragment manager into a container inside this
        // fragment's own view; commit is asynchronous, so the add is applied later on the main
        // thread.
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(containerId, contentFragment);
        transaction.commit();

        // Load the items
        Center center = AppState.getInstance().selectedCenter;
        // "0" is sent when no center is selected.
        String centerId = (center != null) ? center.centerId : "0";

        // A new task is built each time, since an AsyncTask instance can run only once.
        LoadItemsTask cmd = new LoadItemsTask(centerId);
        cmd.execute();
        return rootView;
    }

    @Override
    public boolean shouldShowBackButton() { return true; }

    @Override
    public void onResume() {
        super.onResume();
        // The field is cleared before the replay, so the task can park itself again if resumed is
        // still false.
        if (pausedResult != null) {
            LoadItemsTask task = pausedResult;
            pausedResult = null;
            // The argument is unused; onLoadResult reads only the task's own fields.
            task.onLoadResult(null);
        }
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.itemListTitle);
    }

    /**
     * Repeats the loading steps of onCreateView, so it needs rootView and may only be called after
     * the view exists.
     */
    public void reloadContent() {

        // Insert the empty fragment
        RelativeLayout container_layout = rootView.findViewById(R.id.itemContainer);
        int containerId = container_layout.getId();

        // Each reload adds a fresh cover over the list while it loads.
        contentFragment = EmptyFragment.newInstance();

        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(containerId, contentFragment);
        transaction.commit();

        // Load the items
        Center center = AppState.getInstance().selectedCenter;
        // The same "0" fallback as on the first load when no center is selected.
        String centerId = (center != null) ? center.centerId : "0";

        LoadItemsTask cmd = new LoadItemsTask(centerId);
        cmd.execute();
    }

    /**
     * Inner, non-static task, so it reads and writes the fragment's fields and calls its methods
     * directly.
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set on the UI thread in onPreExecute and read later on both threads.
         */
        private boolean connected;
        /**
         * Filled by doInBackground, and read only once connected is true.
         */
        private ApiResponse response;
        private ArrayList items;
        /**
         * Sent to the server; "0" when no center was selected.
         */
        String centerId;

        private LoadItemsTask(String centerId) {
            this.centerId = centerId;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Only runs the request when onPreExecute found a network; otherwise response stays
            // null.
            if (connected) {
                // Blocking server call, kept off the UI thread by running in doInBackground.
                response = ServerApi.loadPromotions(centerId);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Connectivity is checked on the UI thread before the background work starts.
            connected = NetworkUtils.isNetworkAvailable(getActivity());
            items = null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread; the result handling lives in onLoadResult so onResume can
            // replay it.
            onLoadResult(aVoid);
        }

        protected void onLoadResult(Void aVoid) {

            // If the fragment is not resumed, the result waits for onResume, with the placeholder
            // in place.
            if (!resumed) {
                // Only one parked task is kept; a later one overwrites it.
                pausedResult = this;
            } else {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                // Removes the cover before any dialog or rows appear.
                transaction.remove(contentFragment);
                transaction.commit();

                // connected is checked first because response is null when there was no network.
                if (!connected) {
                    showMessageDialog(getString(R.string.errorTitle), getString(R.string.errorMessage));
                }
                else if (response.isSuccess()) {
                    // The response data is taken as a raw list of promotions.
                    items = (ArrayList)response.getData();
                    showItems(items);
                }
                else {
                    // A server-side failure uses a different message from the offline case.
                    showMessageDialog(getString(R.string.errorTitle), getString(R.string.loadErrorMessage));
                }
            }
        }
    }
}
