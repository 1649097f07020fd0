/*
 * Shows a list of ticket lines fetched from the server, with a placeholder fragment over the list
 * until loading ends. onCreateView starts LoadItemsTask, which checks connectivity, calls
 * ServerApi.loadTicketList in the background, and on completion removes the placeholder. It then
 * either fills the ListView through TicketListAdapter or shows an error dialog. A result that
 * arrives while the fragment is not resumed is parked in pausedResult and replayed from onResume.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.api.ApiResponse;
import app.net.ServerApi;
import app.screens.EmptyFragment;
import app.screens.NetworkUtils;
import app.screens.TicketListAdapter;

public class ItemListFragment extends BaseFragment {

    private EmptyFragment loadingFragment = null;

    ListView listView;

    private TicketListAdapter adapter;

    private LoadItemsTask pausedResult = null;   // a load that ended while the screen was paused

    public static ItemListFragment newInstance ()
    {
        ItemListFragment fragment = new ItemListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_item_list, container, false);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        listView = rootView.findViewById(R.id.list_items);

        RelativeLayout relativeLayoutMain = rootView.findViewById(R.id.layout_list);
        int main = relativeLayoutMain.getId();

        loadingFragment = EmptyFragment.newInstance();

        FragmentTransaction fm = getParentFragmentManager().beginTransaction();
        fm.add(main, loadingFragment);
        fm.commit();


        TextView textViewDescripcion = rootView.findViewById(R.id.header_description);
        TextView textViewCantidad = rootView.findViewById(R.id.header_quantity);
        TextView textViewIVA = rootView.findViewById(R.id.header_vat);
        TextView textViewImporte = rootView.findViewById(R.id.header_amount);


        // The font is loaded from assets each time the view is created and applied to all four
        // column headers.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaBold.ttf");
        textViewDescripcion.setTypeface(tf);
        textViewCantidad.setTypeface(tf);
        textViewIVA.setTypeface(tf);
        textViewImporte.setTypeface(tf);

        // The placeholder transaction is committed before the task starts, so loadingFragment is
        // already set when showResult removes it.
        new LoadItemsTask().execute();

        return rootView;
    }

    private void showItems(ArrayList items)
    {
        // A new adapter is built on every call, replacing whatever the list showed before.
        adapter = new TicketListAdapter(getContext(), items, getResources());
        listView.setAdapter(adapter);
    }

    @Override
    public boolean shouldShowBackButton() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pausedResult != null) {
            // The field is cleared before the replay, so a parked task is shown only once; if it
            // finds the fragment not resumed again, showResult parks it anew.
            LoadItemsTask task = pausedResult;
            pausedResult = null;
            // The argument is ignored; showResult uses the online flag and result stored on the
            // task.
            task.showResult(null);
        }
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.desglose);
    }

    private class LoadItemsTask extends AsyncTask<Void, Void, Void>
    {
        private boolean online;
        private ApiResponse result;

        private ArrayList items;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When offline, doInBackground skips the call and result stays null; showResult tests
            // online first, so it never reads that null.
            online = NetworkUtils.isNetworkAvailable(getActivity());

            items = null;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (online)
                result = ServerApi.loadTicketList();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }

        private void showResult(Void result)
        {
            // If the fragment is not resumed, the result waits for onResume before the
            // placeholder is touched.
            if (!resumed) {
                pausedResult = this;
                return;
            }

            // The placeholder is removed for every outcome, so an error dialog appears over an
            // empty list rather than over the loading view.
            FragmentTransaction fm = getParentFragmentManager().beginTransaction();
            fm.remove(loadingFragment);
            fm.commit();

            if (!online)
                showMessageDialog (getString(R.string.error_ex1), getString(R.string.sin_conexion));
            else {
                if (this.result.isSuccess()) {
                    // The response data is cast to a raw ArrayList, and that same list is handed
                    // to the adapter.
                    this.items = (ArrayList)this.result.getData();
                    showItems(this.items);
                }
                else
                    showMessageDialog (getString(R.string.error_ex1), getString(R.string.ha_ocurrido_un_error));
            }
        }
    }
}
