/*
 * Shows the stores as logo markers on a map and as a filterable list, and hands the store the user
 * confirms back to a caller. Tapping a marker selects its center and enables the confirm and
 * directions buttons. Confirming, tapping an info window, or calling setSelectedStore all post
 * confirmRunnable after 50 ms; it passes the center to storeSelector and navigates back. Typing in
 * the search box is debounced by 500 ms, then filterStores rebuilds filteredStores and refreshList
 * redraws the rows. A global layout listener records whether the soft keyboard is showing, so
 * onResume can show it again.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Hashtable;

import app.booking.Center;
import app.forms.InfoRowFragment;
import com.bumptech.glide.request.target.CustomTarget;
import maps.CameraFactory;
import maps.MapController;
import maps.MapHostFragment;
import maps.OnMapReadyCallback;
import markers.MapMarker;
import markers.MapsInitializer;
import markers.MarkerOptionsBuilder;
import app.screens.AppUtils;
import app.screens.DataCallback;
import app.screens.LocationHelper;
import app.state.AppState;
import com.bumptech.glide.request.transition.Transition;

public class MapFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * The two values go straight into fields, not into arguments. storeSelector receives the
     * confirmed center. A non-null userLocation makes onCreateView order the stores by distance.
     */
    public static MapFragment newInstance(DataCallback storeSelector, Location userLocation) {
        MapFragment fragment = new MapFragment();
        fragment.storeSelector = storeSelector;
        fragment.userLocation = userLocation;
        return fragment;
    }

    private ArrayList<Center> stores;
    /**
     * Maps each marker id to its center, so the click listeners can find the store behind a
     * marker. It is created in onMapReady and filled only as each logo finishes loading.
     */
    private Hashtable<String, Center> markerStores;
    private MapHostFragment mapFragment;
    private EditText searchEditText;
    private LinearLayout showSearchLayout;
    private LinearLayout searchInputLayout;
    private LinearLayout closeSearchLayout;
    private LinearLayout searchButton;
    private Button confirmButton;
    private Button mapsButton;
    private Center selectedStore;
    private DataCallback storeSelector;
    private TextView selectedTitle;
    private Location userLocation;
    /**
     * A text change cancels the previous searchRunnable and posts a new one, so only the last edit
     * within 500 ms runs a filter.
     */
    private Handler debounceHandler = new Handler();
    private Runnable searchRunnable;
    private Handler uiHandler;
    /**
     * Runs on uiHandler. The center goes to storeSelector only when both are non-null, but onBack
     * runs whenever listener is set, even if nothing was delivered.
     */
    private Runnable confirmRunnable = new Runnable() {
        @Override
        public void run() {
            // Método para confirmar el Centro seleccionado
            if (storeSelector != null && selectedStore != null) {
                storeSelector.onDataReady(selectedStore);
            }
            if (listener != null) {
                listener.onBack();
            }
        }
    };
    /**
     * Created on the first filter and cleared and reused after that, so it always holds the result
     * of the most recent query.
     */
    private ArrayList<Center> filteredStores;
    LinearLayout listContainer;
    private int listContainerId;

    private boolean keyboardVisible;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private void setKeyboardVisible(boolean keyboardVisible) {
        this.keyboardVisible = keyboardVisible;
    }

    /**
     * Empties the container, then adds one InfoRowFragment per filtered center, passing this
     * fragment and the container id to replaceFragment.
     */
    private void refreshList(){
        listContainer.removeAllViews();
        int count = 0;
        for(Center center: filteredStores){
            // Rows alternate by position: for three centers isPair is true, false, true.
            boolean isPair = (count % 2 == 0);
            InfoRowFragment fragment = InfoRowFragment.create(center, isPair, this);
            replaceFragment(listContainerId, fragment);
            count++;
        }
    }

    /**
     * Both the query and each center's name and town go through stripAccents, so accented and
     * plain spellings compare equal. A center matches when either field contains the query as a
     * substring.
     */
    private void filterStores(String aQuery) {
        String query = AppUtils.stripAccents(aQuery);
        if(filteredStores != null){
            filteredStores.clear();
        } else {
            filteredStores = new ArrayList<>();
        }
        for(Center center:stores) {
            String name = AppUtils.stripAccents(center.name);
            String town = AppUtils.stripAccents(center.town);
            // An empty query matches every center, because any string contains "". A query of
            // "rio" keeps every center whose stripped name or town includes "rio".
            if (name.contains(query) || town.contains(query)) {
                filteredStores.add(center);
            }
        }
        refreshList();
    }

    private void updateKeyboardVisible(View root) {
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        int screenHeight = root.getHeight();
        // This is the gap between the root view's bottom and the bottom of the visible window
        // frame, which the soft keyboard takes up.
        int keypadHeight = screenHeight - r.bottom;
        // The keyboard counts as showing when the gap is over 15% of the height. With a 2000 px
        // root, a frame bottom of 1200 gives 800 > 300, so it is visible; a frame bottom of 1950
        // gives 50, so it is not.
        setKeyboardVisible(keypadHeight > screenHeight * 0.15);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so onCreate must run before anything posts confirmRunnable.
        uiHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_map, container, false);
        selectedTitle = rootView.findViewById(R.id.selected_title);
        showSearchLayout = rootView.findViewById(R.id.show_search);
        searchInputLayout =  rootView.findViewById(R.id.search_input);
        closeSearchLayout = rootView.findViewById(R.id.close_search);
        searchEditText =  rootView.findViewById(R.id.search_text);

        showSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lógica para mostrar el campo de búsqueda
                searchInputLayout.setVisibility(View.VISIBLE);
                showSearchLayout.setVisibility(View.GONE);
                closeSearchLayout.setVisibility(View.VISIBLE);
                // The search row takes focus first, and then the soft keyboard is requested for
                // it.
                searchInputLayout.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInputLayout, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        searchButton = rootView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lógica para ocultar el campo de búsqueda
                searchInputLayout.setVisibility(View.GONE);
                showSearchLayout.setVisibility(View.VISIBLE);
                closeSearchLayout.setVisibility(View.GONE);
                // Clearing the text fires the watcher, and after the debounce the empty query
                // restores the full list.
                searchEditText.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        });

        // Inicializar el botón de confirmación
        confirmButton = rootView.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Método para confirmar el Centro seleccionado
                if (selectedStore != null) {
                    // The delay matches the info window and list paths, so every confirmation runs
                    // through confirmRunnable the same way. A second tap replaces the pending one.
                    uiHandler.removeCallbacks(confirmRunnable);
                    uiHandler.postDelayed(confirmRunnable, 50);
                }
            }
        });

        mapsButton = rootView.findViewById(R.id.maps_button);
        mapsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Abrir la ruta hasta el Centro seleccionado
                AppUtils.logInfo("MapFragment Com arribar!");
                if (selectedStore != null) {
                    AppUtils.logInfo("MapFragment Com arribar! SelectedCenter isNOT null");
                    // Directions need a start point, so nothing happens until LocationHelper has a
                    // last location.
                    if(LocationHelper.lastLocation != null){
                        String directions = "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s";
                        // Each coordinate is turned into a string with any comma replaced by a
                        // dot, so the URL always uses dot decimals, for example "41.38".
                        String latFrom = ("" +LocationHelper.lastLocation.getLatitude()).replace(",", ".");
                        String lngFrom = ("" +LocationHelper.lastLocation.getLongitude()).replace(",", ".");
                        String latTo = ("" +selectedStore.latitude).replace(",", ".");
                        String lngTo = ("" +selectedStore.longitude).replace(",", ".");
                        String directionsUrl = String.format(directions,latFrom, lngFrom, latTo, lngTo);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(directionsUrl));
                        // The intent names the Maps app's activity explicitly instead of letting
                        // the system choose a handler for the URL.
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    }
                }
            }
        });

        // Disable the buttons initially
        confirmButton.setEnabled(false);
        mapsButton.setEnabled(false);

        // Obtener la lista de tiendas
        stores = (userLocation != null) ? AppState.getInstance().getCentersByDistance(userLocation) : AppState.getInstance().centers;

        // Obtener el mapa y cargar y mostrar las tiendas en el Mapa
        mapFragment = (MapHostFragment) getActivity().getSupportFragmentManager().findFragmentByTag("map");
        if (mapFragment == null) {
            AppUtils.logInfo("MapFragment is null");
            mapFragment = MapHostFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                .add(R.id.map_container, mapFragment)
                .commit();
            // Runs the add at once, so the map fragment is attached before getMapAsync registers
            // this fragment as its callback.
            getChildFragmentManager().executePendingTransactions();
            // Establecer 'this' como callback cuando se esté listo el mapa
            mapFragment.getMapAsync(this);
        }

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            private void filterIfReady(CharSequence s) {
                // Filtering runs for an empty box or three or more characters. "m" and "ma" leave
                // the current list unchanged, "mad" filters, and deleting everything shows all
                // centers again.
                if(s.toString().isEmpty() || s.toString().length() >= 3){
                    filterStores(s.toString());
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchRunnable != null) {
                    debounceHandler.removeCallbacks(searchRunnable);
                }
                searchRunnable = () -> filterIfReady(s);
                // Each keystroke restarts the 500 ms wait.
                debounceHandler.postDelayed(searchRunnable, 500);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listContainer = rootView.findViewById(R.id.list_container);
        listContainerId = listContainer.getId();
        // The list starts with every center, in the order of stores.
        filterStores("");

        View refRoot = getActivity().findViewById(android.R.id.content);
        // Measures the activity content root on every layout pass so that onResume knows whether
        // the keyboard was last showing; onDestroyView removes it.
        layoutListener = () -> updateKeyboardVisible(refRoot);
        refRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The flag comes from the last layout pass before the pause, so the keyboard is toggled
        // back on only if it was showing then.
        if(keyboardVisible) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Removes the layout listener from the activity root, which outlives this view, and drops
        // any pending search or confirm runs so they don't touch views that are gone.
        getActivity().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        debounceHandler.removeCallbacks(searchRunnable);
        uiHandler.removeCallbacks(confirmRunnable);
    }

    @Override
    public boolean shouldShowBackButton() {
        return true;
    }
    @Override
    public String getTitle(Resources aRes) {
        return aRes.getString(R.string.map_title);
    }

    @Override
    public void onMapReady(MapController controller) {
        AppUtils.logDebug("MapFragment: onMapReady");
        // Without a known location the camera falls back to fixed coordinates. Either way it opens
        // at zoom level 15.
        LatLng currentLocation = (LocationHelper.lastLocation != null) ? new LatLng(LocationHelper.lastLocation.getLatitude(), LocationHelper.lastLocation.getLongitude()) : new LatLng(39.0, -3.0);
        float zoomLevel = 15.0f;
        controller.moveCamera(CameraFactory.newLatLngZoom(currentLocation, zoomLevel));

        markerStores = new Hashtable<>();
        // Display store logos as markers on the map after marker icons are loaded
        MapsInitializer.fromBitmap(FenviRioAplication.bitmap);
        // One Glide bitmap load is made per store. A marker appears only once its logo is
        // delivered, so markers arrive asynchronously and in no fixed order.
        for (Center center : stores) {
            final Center centro = center;
            final String imagenLogo = centro.logoUrl;
            Glide.with(this)
            .asBitmap()
            .load(imagenLogo)
            .into(new CustomTarget() {
                public void onBitmapReady(Bitmap bitmap, Transition transitionImpl) {
                    // The anchor (0, 1) pins the icon's bottom-left corner to the center's
                    // coordinates. The new marker's id is then mapped to this center for the click
                    // listeners.
                    MapMarker marker = controller.addMarker(new MarkerOptionsBuilder()
                                    .icon(MapsInitializer.fromBitmap(bitmap))   // Logo
                                    .title(centro.name)                 // Nombre del centro
                                    // Provincia
                                    .snippet(centro.province)
                                    .anchor(0.0f, 1.0f)
                                    // Posición
                                    .position(new LatLng(centro.latitude, centro.longitude)));
                    // Add marker to the hastable to click
                    markerStores.put(marker.getId(), centro);
                }

                @Override
                public void onResourceReady(Object aBitmap, Transition transitionImpl) {
                    // Glide delivers an untyped resource. Because the load asked for asBitmap, it
                    // is cast to Bitmap and forwarded.
                    onBitmapReady((Bitmap)aBitmap, transitionImpl);
                }

                @Override
                public void onLoadCleared(Drawable drawable) {

                }
            });

        }

        controller.setMyLocationEnabled(true);

        // Set a listener to show the store info window when a marker is clicked
        controller.setOnMarkerClickListener(new MapController.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(MapMarker marker) {
                AppUtils.logInfo("MapFragment onMarkerClick ID " + marker.getId() + " " + marker.getTitle());
                // A marker with no center in the table leads to the else branch: both buttons are
                // disabled, greyed out, and the title shows the no-selection text.
                Center center = markerStores.get(marker.getId());
                if(center != null){
                    //We find our store
                    selectedStore = center;
                    confirmButton.setEnabled(true);
                    mapsButton.setEnabled(true);
                    // Add store info to the title
                    selectedTitle.setText(marker.getTitle());
                    AppUtils.setBackgroundCompat(confirmButton, AppUtils.loadDrawable(getResources(), R.drawable.button_enabled));
                    AppUtils.setBackgroundCompat(mapsButton, AppUtils.loadDrawable(getResources(), R.drawable.button_enabled));
                } else {
                    confirmButton.setEnabled(false);
                    mapsButton.setEnabled(false);
                    // No selecciones
                    selectedTitle.setText(getString(R.string.no_selection));
                    AppUtils.setBackgroundCompat(confirmButton, AppUtils.loadDrawable(getResources(), R.drawable.button_disabled));
                    AppUtils.setBackgroundCompat(mapsButton, AppUtils.loadDrawable(getResources(), R.drawable.button_disabled));
                }
                return false;
            }
        });

        // Allow to select a store
        controller.setOnInfoWindowClickListener(new MapController.OnInfoWindowClickListener(){
            @Override
            public void onInfoWindowClick(MapMarker marker) {
                AppUtils.logInfo("MapFragment onWindowsClick ID " + marker.getId() + " " + marker.getTitle());
                // The info window is hidden before confirming, and the confirmation runs through
                // the same 50 ms delayed confirmRunnable.
                marker.hideInfoWindow();
                Center center = markerStores.get(marker.getId());
                if(center != null){
                    selectedStore = center;
                    uiHandler.postDelayed(confirmRunnable, 50);
                }
            }
        });
    }

    /**
     * A null center clears the selection without confirming. A non-null one is confirmed after the
     * same 50 ms delay.
     */
    public void setSelectedStore(Center aCenter){
        selectedStore = aCenter;
        if(aCenter != null){
            uiHandler.postDelayed(confirmRunnable, 50);
        }
    }
}
