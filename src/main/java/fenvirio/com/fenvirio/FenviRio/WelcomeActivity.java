/*
 * Runs the app's main screen: a side drawer of option cards, each carrying a step number that
 * drives onStepChanged, which either replaces the single full-screen container (steps below 20) or
 * stacks a new screen on the back stack through onSwitchFragment. Screens register themselves
 * through registerFragment, and fragmentRefs keeps weak references in registration order;
 * getActiveFragments and getActiveScreens treat the last entry as the top screen when handling
 * back presses, header titles and focus forwarding. A pending store/service pair comes from intent
 * extras or a scanned QR code and is held in storeId and serviceId. onResume or
 * setPendingSelection applies that pair by selecting the matching center and refreshing the home
 * screens. LocationHelper feeds deliverLocation, which can select a nearby center, and the
 * location, notification and camera permission requests are chained through
 * onRequestPermissionsResult.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.api.ApiResponse;
import app.booking.Center;
import app.booking.Service;
import app.net.ServerApi;
import app.screens.AppUtils;
import app.screens.InfoFragment;
import app.screens.ListDialogFragment;
import app.screens.LocationHelper;
import app.screens.LocationServiceProvider;
import app.screens.NetworkUtils;
import app.screens.SessionPrefs;
import app.screens.WindowFocusListener;
import app.state.AppState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the fragment callback interface and the location provider interface, so hosted
 * fragments and LocationHelper call straight back into this activity.
 */
public class WelcomeActivity extends AppCompatActivity implements BaseFragment.OnFragmentInteractionListener, LocationServiceProvider {

    //region Views

    Toolbar toolbar;

    TextView titleView;

    ImageView titleIcon;

    /**
     * Together with countText this forms the notification badge; onNotificationsChanged hides both
     * when no notifications are stored, and every non-home screen hides them too.
     */
    RelativeLayout countLayout;

    TextView countText;

    ImageView menuButton;

    /**
     * Swaps places with menuButton in showBackButton, so exactly one of the two is visible at a
     * time.
     */
    RelativeLayout backLayout;

    ImageView helpButton;

    //endregion Views


    //region Variables

    private int screenWidth, screenHeight;
    /**
     * Set to true in onCreate, just before the first home step is shown.
     */
    public boolean showIntro;
    /**
     * Last measured scroll view height in each orientation, 0 until that orientation has been laid
     * out; the layout listener compares the two to decide whether the cards need sizing.
     */
    private float portraitHeight = 0;
    private float landscapeHeight = 0;
    /**
     * Named cards let selectOption highlight the card matching each step; homeCard also decides
     * when the help button and badge come back.
     */
    private OptionCardFragment homeCard, dataCard, ordersCard, infoCard, contactCard, passwordCard;
    /**
     * Holds every card, including the logout card that has no named field, for recolouring and
     * resizing; it stays null until the first layout pass builds the cards.
     */
    private ArrayList optionCards;
    /**
     * Always this activity, stored in onCreate and used as the context for dialogs, SessionPrefs
     * and the store intent.
     */
    private Activity activity;

    private ScrollView scrollView;
    private LinearLayout optionsContainer;

    /**
     * Card height depends on the scroll view's real height, which is only known after layout, so
     * the cards are built or resized from a global layout callback instead of from onCreate.
     */
    private void setupLayoutListener() {
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                boolean changed;
                float scrollHeight;

                // Worked case: the first landscape pass measures 600 while portraitHeight is still
                // 0, so changed is true. If portrait was already measured at 600 too, changed is
                // false and the listener stays attached for a later pass.
                int orientation = getResources().getConfiguration().orientation;
                if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    landscapeHeight = scrollView.getMeasuredHeight();
                    scrollHeight = landscapeHeight;
                    changed = !(portraitHeight > 0 && portraitHeight == landscapeHeight);
                }else{
                    portraitHeight = scrollView.getMeasuredHeight();
                    scrollHeight = portraitHeight;
                    changed = !(landscapeHeight > 0 && portraitHeight == landscapeHeight);
                }
                if (changed) {
                    // The listener is detached before the cards are added, because adding them
                    // triggers more layout passes that would otherwise re-enter this callback.
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The first pass creates the cards; any later pass, where the list already
                    // exists, only rescales the existing cards.
                    if(optionCards == null) {
                        clearOptionCards();
                        createOptionCards(optionsContainer, scrollHeight);
                    }else{
                        updateCardHeights(scrollHeight);
                    }
                }
            }

        });

    }


    //endregion Variables


    //region Acciones

    private void readIntentExtras(Intent _intent) {
        // A null intent leaves the previous pending pair untouched.
        if ((_intent != null)) {
            String tienda = _intent.getStringExtra("tienda");
            String servicio = _intent.getStringExtra("servicio");

            AppUtils.logInfo("TIENDA -> " + tienda + " SERVICIO -> " + servicio);

            // Both extras must be present to form a pending selection; if either one is missing,
            // both ids are cleared.
            if(tienda != null && servicio != null) {
                storeId = tienda;
                serviceId = servicio;
            }else{
                storeId = null;
                serviceId = null;
            }
        }

    }

    /**
     * Only opens the drawer; a card click or a back press closes it.
     */
    private void toggleDrawer(View _view) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Runs only above API level M, and returns early when the permission is already granted.
     * Request code 123 is the value matched in onRequestPermissionsResult.
     */
    private void requestNotificationPermission() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            int notificationPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (notificationPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                return;
            }

            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.POST_NOTIFICATIONS);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 123);

        }

    }

    private void openPlayStore() {
        // A market: URI for this app's own package, so the device's store app opens the listing
        // directly.
        final String playStoreUrl = "market://details?id=" + getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl));
        activity.startActivity(intent);
        // Recording the rating here makes showGooglePlayDialog skip the prompt from now on.
        SessionPrefs.markPopUpRated(activity);
    }
    private void showBackButton(boolean _showButton) {
        if (_showButton) {
            menuButton.setVisibility(View.GONE);
            backLayout.setVisibility(View.VISIBLE);
        } else {
            menuButton.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);
        }
    }

    //endregion Acciones

    //region OpcionesMenu

    private OptionCardFragment addOptionCard(int _containerId, float _height, String _text, int _icon, int i, boolean _active) {
        // Builds a card carrying step number i, adds it to the given container through the
        // platform FragmentManager, and makes a click run that step and close the drawer.
        // optionCards must already exist, because the card is appended to it.
        OptionCardFragment fragment = OptionCardFragment.newInstance(_text, _icon, i, _height, _active);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(_containerId, fragment);
        ft.commit();
        fragment.setOnCardClickListener(new OptionCardFragment.OnCardClickListener() {
            @Override
            public void onCardClick(int _step) {
                onStepChanged(_step);
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
        optionCards.add(fragment);
        return fragment;
    }

    /**
     * Every card, including the bottom logout card, receives the same height computed from the new
     * scroll height.
     */
    private void updateCardHeights(float _height) {
        float newHeight = computeCardHeight(_height);
        OptionCardFragment fragment;
        for (Object optionCard : optionCards) {
            fragment = (OptionCardFragment)optionCard;
            fragment.setHeight(newHeight);
        }
    }

    private void createOptionCards(LinearLayout _container, float _height) {
        // The container's view id is the target for every card added below except logout, which
        // goes to a separate bottom container.
        int containerId = _container.getId();

        float cardHeight = computeCardHeight(_height);

        // The list must be created before the first addOptionCard call, because each call appends
        // to it.
        optionCards = new ArrayList();
        // The step numbers given here are the ones onStepChanged switches on: 1 home, 2 data, 111
        // password, 3 orders, 4 info, 5 contact and -10 logout. The call order fixes the on-screen
        // order, and only home starts highlighted.
        homeCard = addOptionCard(containerId, cardHeight, getResources().getString(R.string.menu_home), R.drawable.ic_home, 1, true);
        dataCard = addOptionCard(containerId, cardHeight, getResources().getString(R.string.menu_my_data), R.drawable.ic_my_data, 2, false);
        // Step 111 is 20 or more, so this card stacks a screen through onSwitchFragment and
        // highlights no card.
        passwordCard = addOptionCard(containerId, cardHeight, getResources().getString(R.string.menu_change_password), R.drawable.ic_password, 111, false);
        ordersCard = addOptionCard(containerId, cardHeight, getResources().getString(R.string.menu_orders), R.drawable.ic_orders, 3, false);
        infoCard = addOptionCard(containerId, cardHeight, getResources().getString(R.string.menu_info), R.drawable.ic_info, 4, false);
        contactCard = addOptionCard(containerId, cardHeight, getResources().getString(R.string.menu_contact), R.drawable.ic_contact, 5, false);
        addOptionCard(R.id.bottom_option_container, cardHeight, getResources().getString(R.string.menu_logout), R.drawable.ic_logout, -10, false);
    }

    private void selectOption(OptionCardFragment selectedCard) {
        // Every card is reset to its plain colours and then the chosen one is highlighted. With a
        // null card, or before any cards exist, the colours stay as they are.
        if (selectedCard != null && optionCards != null) {
            OptionCardFragment fragment;
            for (Object card : optionCards) {
                fragment = (OptionCardFragment)card;
                fragment.updateColors(false);
            }
            selectedCard.updateColors(true);
        }
        // Selecting the home card also brings back the help button and refreshes the badge.
        if (selectedCard != null && selectedCard == homeCard) {
            helpButton.setVisibility(View.VISIBLE);
            onNotificationsChanged();
        }
    }

    private float computeCardHeight(float _height) {
        // A fifteenth of the available height, but never less than 40: a height of 1200 gives 80,
        // while 450 gives 30, which is raised to 40.
        float newHeight = _height / 15f;
        if (newHeight < 40) {
            newHeight = 40;
        }
        return newHeight;
    }

    private void clearOptionCards() {
        // Only the main container is emptied; the logout card sits in the bottom container and is
        // left in place.
        optionsContainer.removeAllViews();

        // The list object is kept and only emptied, so it stays non-null afterwards.
        if(optionCards != null) {
            optionCards.clear();
        }
    }


    //endregion OpcionesMenu


    //region HELPDIALOG
    private void showHelpDialog() {
        // The same dialog opens from the help button, the badge layout and the badge text.
        ListDialogFragment helpDialog = ListDialogFragment.newInstance();
        helpDialog.show(getSupportFragmentManager(), "dialog");
    }
    //endregion


    //region FLAGS ESTADO

    private String storeId;
    /**
     * Together with storeId this forms the pending selection. Every assignment in this activity
     * sets or clears the two ids together, and a non-null pair is what onResume and
     * applySelectedCenter act on.
     */
    private String serviceId;
    /**
     * Ties the location request in onCreate to its branch in onRequestPermissionsResult.
     */
    private int locationRequestCode = 9999;
    /**
     * Matched in onRequestPermissionsResult to start the scanner once the camera is granted.
     */
    private final int cameraRequestCode = 2; // Constante petición de cámara.
    /**
     * Shown by validateQr while TicketDetailTask runs, and dismissed in the task's onPostExecute.
     */
    private ProgressDialog progressDialog = null;
    /**
     * True between onResume and onPause; TicketDetailTask shows its result only while this is
     * true.
     */
    private boolean isActive = false;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that constructs the
     * activity; validateQr posts its work to it.
     */
    private Handler handler;

    //endregion

    //region LOCATION

    private LocationHelper locationHelper;
    /**
     * onPause sets this and onActivityResult clears it, so coming back from the scanner does not
     * rebuild LocationHelper in onResume.
     */
    private boolean shouldRefreshLocation = true;

    /**
     * Consulta por los centros cercanos a la ubicación suministrada y selecciona el primero si está a menos de 300mts.
     * Si ya había otro centro seleccionado distinto del encontrado, se refrescan los fragmentos home.
     * @param _location ubicación recibida, puede ser null.
     */
    @Override
    public void deliverLocation(Location _location) {
        // A null location only clears the shared cached location and leaves the selected center as
        // it is.
        if(_location == null) {
            //Se limpia si en vez de una ubicación nos encontramos con null
            LocationHelper.lastLocation = null;
        }else{
            //Consultamos si hay alguna tienda cercana.
            ArrayList<Center> centers = AppState.getInstance().getCentersNear(_location);
            // Only index 0 of the list returned by getCentersNear is checked. For example, a
            // center 250 m away is selected, while one 350 m away changes nothing.
            if (centers != null && !centers.isEmpty()) {
                //Obtenemos la tienda que se queda en primera posición.

                Center center = centers.get(0);
                //Comprobamos su distancia
                Location centerLocation = new Location("");
                centerLocation.setLatitude(center.latitude);
                centerLocation.setLongitude(center.longitude);
                float distance = _location.distanceTo(centerLocation);
                if (distance <= 300f) {
                    //Se selecciona siempre; solo si sustituye a otro centro distinto se refrescan los fragmentos home.
                    boolean isDifferent = AppState.getInstance().selectedCenter != null && !AppState.getInstance().selectedCenter.centerId.equals(center.centerId);
                    AppState.getInstance().selectedCenter = center;
                    if (isDifferent) {
                        refreshHomeFragments();
                    }
                }
            }
        }
    }

    //endregion LOCATION

    //region APP LIFECYCLE

    @Override
    protected void onCreate(Bundle _instance) {
        super.onCreate(_instance);
        // Stored before any listener or dialog can use it.
        activity = this;

        setContentView(R.layout.activity_welcome);

        // Picks up store/service extras from the launching intent; onResume reads them again.
        readIntentExtras(getIntent());

        // The display size is captured once here; getScreenWidth returns the width, and the height
        // is stored alongside it.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;


        //region Acciones ACTIONBAR
        helpButton = findViewById(R.id.help_button);
        // The help button, badge layout and badge text all open the same help dialog.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });
        countLayout = findViewById(R.id.count_layout);
        countLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });
        countText = findViewById(R.id.count_text);
        countText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });
        //endregion Acciones ACTIONBAR

        toolbar = findViewById(R.id.toolbar);
        // The toolbar navigation icon is cleared because the custom menuButton opens the drawer
        // instead.
        toolbar.setNavigationIcon(null);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle("");

            titleView = findViewById(R.id.toolbar_title);
            titleIcon = findViewById(R.id.toolbar_icon);
            menuButton = findViewById(R.id.menu_button);

            AppUtils.logInfo("Posem font titool");
            // The title typeface is loaded from the bundled font asset.
            Typeface tf = Typeface.createFromAsset(getAssets(),
                    "HelveticaBold.ttf");
            titleView.setTypeface(tf);

        }

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.drawer_scrim));

        // menuButton is looked up inside the toolbar block above and is wired here.
        menuButton.setOnClickListener(view -> toggleDrawer(view));

        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The on-screen back area behaves exactly like the hardware back key.
                onBackPressed();
            }
        });

        titleView.setText(getString(R.string.base_screen_title));
        titleView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);

        scrollView = findViewById(R.id.options_scroll);
        optionsContainer = findViewById(R.id.options_container);
        if(optionCards != null) {
            clearOptionCards();
        }
        // The cards are not built here, because their height is only known after the first layout
        // pass.
        setupLayoutListener();
        showIntro = true;
        // homeCard is still null at this point, so selectOption leaves the colours alone; the home
        // card starts highlighted through its own creation flag.
        onStepChanged(HOME_INDX);

        AppUtils.logInfo("XXXYY2 WelcomeActivity onCreated");

        // The location request is made only when neither fine nor coarse location is granted. The
        // notification request is chained after its result in onRequestPermissionsResult, so only
        // one permission request is in flight at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ContextCompat.checkSelfPermission(FenviRioAplication.getAppContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
            // Coarse is listed first, and onRequestPermissionsResult checks index 0 against coarse
            // to recognise a grant.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
        }else{
            requestNotificationPermission();
        }

    }

    @Override
    protected void onNewIntent(Intent _intent) {
        // setIntent makes the next onResume read the store/service extras of the new intent rather
        // than those of the old one.
        super.onNewIntent(_intent);
        setIntent(_intent);
    }

    @Override
    public void onPause() {
        // Marks that the next onResume should rebuild LocationHelper, unless onActivityResult
        // clears the flag first.
        shouldRefreshLocation = true;
        isActive = false;
        super.onPause();

    }


    @Override
    public void onRequestPermissionsResult(int _requestCode, String permissions[], int[] _grantResults) {
        // For a location grant, the first result must be for coarse location and the first grant
        // value must be at least 0. PERMISSION_GRANTED is 0 and a denial is -1.
        if (_requestCode == locationRequestCode && permissions.length > 0 && _grantResults.length > 0
                && permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION) && _grantResults[0] >= 0) {
            //Empezamos a escuchar.
            locationHelper = new LocationHelper(this, this);
            // Any location LocationHelper already holds is processed at once instead of waiting
            // for an update.
            deliverLocation(LocationHelper.lastLocation);
            // The notification request is made only now, after the location request has finished.
            requestNotificationPermission();

        }else{
            // A camera grant starts the scanner straight away, which completes the step 50 flow
            // begun in checkCameraPermission.
            if (_requestCode == cameraRequestCode && _grantResults.length > 0
                    && _grantResults[0] == PackageManager.PERMISSION_GRANTED && _grantResults[0] >= 0) {
                startBarcodeScanner();
                return;
            }

            if (_requestCode == 123) {

                if(_grantResults.length > 0) {
                    boolean readAccepted = (_grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }

            }else if (_requestCode == locationRequestCode) {

                // After a location denial the notification request still follows, the cached
                // location is cleared and an error popup is shown.
                requestNotificationPermission();

                LocationHelper.lastLocation = null;
                AppUtils.showPopup(this, getString(R.string.dialog_error_title), getString(R.string.location_unavailable));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the activity as visible so that TicketDetailTask results are shown.
        isActive = true;

        // Reads the extras again, since onNewIntent may have replaced the intent.
        readIntentExtras(getIntent());
        if (shouldRefreshLocation) {
            // Without either location permission, onResume returns here, so the pending-selection
            // handling below does not run on this resume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(FenviRioAplication.getAppContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            // A new LocationHelper is built on each resume that needs a refresh, and any location
            // it already holds is delivered at once.
            locationHelper= new LocationHelper(this, this);
            deliverLocation(LocationHelper.lastLocation);
            // With GPS unavailable, the cached location is cleared and the user sees an error
            // popup.
            if(!locationHelper.isGpsAvailable()) {
                LocationHelper.lastLocation = null;
                AppUtils.showPopup(this, getString(R.string.dialog_error_title), getString(R.string.location_unavailable));
            }
        }

        // The last active fragment is treated as the screen on top.
        List<Fragment> fragments = getActiveFragments();
        if (fragments.size() > 0) {
            final Fragment lastFragment = fragments.get(fragments.size() - 1);
            // A pending store/service pair first brings the home screen to the top if it is not
            // already there, then selects the center.
            if ((storeId != null && serviceId != null)) {
                if (!(lastFragment instanceof HomeFragment)) {
                    onStepChanged(HOME_INDX);
                }
                applySelectedCenter();
            }else{
                // With no pending pair, a payment web screen on top is asked to check its result
                // again.
                if(lastFragment instanceof PaymentWebFragment)
                    ((PaymentWebFragment)lastFragment).checkPaymentResult();
            }
        }else{
            // When no fragment is active yet, the check is retried once after 1000 ms on the main
            // looper. The retry only applies a pending pair and does not check a payment screen.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<Fragment> fragments = getActiveFragments();
                    if (fragments.size() > 0) {
                        final Fragment lastFragment = fragments.get(fragments.size() - 1);
                        if ((storeId != null && serviceId != null)) {
                            if (!(lastFragment instanceof HomeFragment)) {
                                onStepChanged(HOME_INDX);
                            }
                            applySelectedCenter();
                        }
                    }
                }
            }, 1000);

        }

    }

    @Override
    public void onWindowFocusChanged(boolean _hasFocus) {
        super.onWindowFocusChanged(_hasFocus);
        // Focus changes are forwarded only to the top screen, and only if it implements
        // WindowFocusListener.
        List<BaseFragment> activeScreens = getActiveScreens();
        if (activeScreens != null && activeScreens.size() > 0) {
            final BaseFragment lastFragment = activeScreens.get(activeScreens.size() - 1);
            if (lastFragment instanceof WindowFocusListener) {
                WindowFocusListener listener = (WindowFocusListener)lastFragment;
                listener.onWindowFocusChanged(_hasFocus);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This result arrives before the following onResume, so clearing the flag keeps that
        // resume from rebuilding LocationHelper.
        if (shouldRefreshLocation) {
            shouldRefreshLocation = false;
        }

        switch (requestCode) {
            // Request code 0 is the one startBarcodeScanner uses.
            case 0:
                // Cancelled scans are ignored.
                if (resultCode != Activity.RESULT_CANCELED) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The scanner returns its text in the qr_result extra; validateQr ignores
                        // a null value.
                        String contents = data.getStringExtra("qr_result");
                        validateQr(contents);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first; otherwise the type of the top screen decides
        // what happens.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawer(GravityCompat.START);
        }else {
            boolean shouldExitSuper = false;
            boolean smallBack = false;
            boolean drasticBack = false;
            List<BaseFragment> activeScreens = getActiveScreens();
            if (activeScreens != null && activeScreens.size() > 0) {
                final BaseFragment lastFragment = activeScreens.get(activeScreens.size() - 1);
                // From the confirmation screen, back runs onFinish instead of the default pop, and
                // none of the flags below are set.
                if (lastFragment instanceof ConfirmationFragment) {
                    onFinish();
                } else {
                    // Top-level screens go back to a fresh home screen through step 1 instead of
                    // popping one level.
                    if ((lastFragment instanceof DataViewFragment || lastFragment instanceof ItemListFragment || lastFragment instanceof ContactFragment || lastFragment instanceof InfoFragment)) {
                        drasticBack = true;
                    } else if (lastFragment instanceof PromotionListFragment) {
                        shouldExitSuper = true;
                        smallBack = true;
                    } else {
                        shouldExitSuper = true;
                    }
                }
            } else {
                // With no registered screens, the default back behaviour runs, which can close the
                // activity.
                shouldExitSuper = true;
            }
            if (drasticBack) {
                // Step 1 unwinds every active fragment before replacing the container with a new
                // home screen.
                onStepChanged(HOME_INDX);
            } else if (shouldExitSuper) {
                super.onBackPressed();
                if(smallBack) {
                    reloadFragments();
                }
            }
        }
    }

    public WelcomeActivity() {
        super();
        // Both are created before onCreate, because fragments may call registerFragment as soon as
        // they attach.
        handler = new Handler();
        fragmentRefs = new ArrayList();
    }

    //endregion APP LIFECYCLE

    //region INTERFACE

    @Override
    public void onSwitchFragment(Fragment _fragment) {
        // Only the home screen shows the help button and badge; any other screen hides all three
        // header controls.
        if (_fragment instanceof HomeFragment) {
            helpButton.setVisibility(View.VISIBLE);
            onNotificationsChanged();
        }else{
            helpButton.setVisibility(View.INVISIBLE);
            countText.setVisibility(View.INVISIBLE);
            countLayout.setVisibility(View.INVISIBLE);
        }

        if (_fragment instanceof BaseFragment) {
            // The header takes the new screen's title and back-button choice. When the title
            // equals the base screen title, the icon is shown instead of the text.
            titleView.setText(((BaseFragment)_fragment).getTitle(getResources()));
            showBackButton(((BaseFragment)_fragment).shouldShowBackButton());
            if (titleView.getText().toString().equals(getString(R.string.base_screen_title))) {
                        titleView.setVisibility(View.GONE);
                        titleIcon.setVisibility(View.VISIBLE);
            }else{
                        titleView.setVisibility(View.VISIBLE);
                        titleIcon.setVisibility(View.GONE);
            }
        }

        String tag = "";
        // Screens are tagged MAP_TAG only for maps; any other screen is added with an empty tag.
        if (_fragment instanceof MapFragment) {
            tag = MAP_TAG;
            //Si ya hay uno abierto dejamos el actual.
            if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
                return;
            }
        }
        // add() stacks the screen above the current one instead of replacing it, and
        // addToBackStack(null) lets popBackStack and back remove it. The enter animation plays on
        // entry and the exit animation on a pop.
        getSupportFragmentManager().beginTransaction().setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE).setCustomAnimations(R.anim.fragment_enter, 0, 0, R.anim.fragment_exit)
                .add(FULL_FRAGMENT_ID, _fragment, tag).addToBackStack(null).commit();
    }

    @Override
    public void onStepChanged(int _step) {

        // Steps below 20, including logout (-10), are top-level: onBack runs once per active
        // fragment to unwind the stack before the container is replaced. For example, 3 active
        // fragments lead to 3 onBack calls.
        if (_step < 20) {
            List<Fragment> fragments = getActiveFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    onBack();
                }
            }
        }

        // All header controls are hidden first; steps 1 and 50 turn the help button and badge back
        // on.
        helpButton.setVisibility(View.INVISIBLE);
        countText.setVisibility(View.INVISIBLE);
        countLayout.setVisibility(View.INVISIBLE);

        // Step 1 shows the title icon; every other step shows the text title.
        titleView.setVisibility(_step == 1 ? View.GONE : View.VISIBLE);
        titleIcon.setVisibility(_step == 1 ? View.VISIBLE : View.GONE);

        BaseFragment fragment = null;
        boolean shouldShowBackButton = false;
        boolean shouldUpdateBackButton = true;
        // Steps 1 to 5 and unknown steps replace the container, while steps 30, 40, 60, 70, 100,
        // 110, 111 and 112 stack through onSwitchFragment. Steps 50 and -10 open no screen at all.
        switch (_step) {
            case 1:
                selectOption(homeCard);
                helpButton.setVisibility(View.VISIBLE);
                onNotificationsChanged();
                fragment = HomeFragment.newInstance();
                break;
            case 2:
                selectOption(dataCard);
                fragment = DataViewFragment.newInstance();
                break;
            case 110:
                    fragment = DataFormFragment.newInstance();
                    break;
            case 111:
                    fragment = ChangePasswordFragment.newInstance();
                    break;
            case 112:
                    fragment = UnsubscribeFragment.newInstance();
                    break;
            case 100:
                // Without a selected center, the promotion screen is not created; fragment stays
                // null and only the popup appears.
                if (AppState.getInstance().selectedCenter != null) {
                    fragment = PromotionFragment.newInstance(false);
                }else{
                    AppUtils.showPopup(this, "", getString(R.string.dialog_no_center));
                }
                break;
            case 3:
                selectOption(ordersCard);
                fragment = ItemListFragment.newInstance();
                break;
            case 30:
                if (AppState.getInstance().selectedCenter != null) {
                    fragment = PromotionFragment.newInstance(true);
                }else{
                    AppUtils.showPopup(this, "", getString(R.string.dialog_no_center));
                }
                break;
            case 4:
                // The info screen and its card highlight also require a selected center.
                if (AppState.getInstance().selectedCenter != null) {
                    selectOption(infoCard);
                    fragment = InfoFragment.newInstance();
                }else {
                    AppUtils.showPopup(this, "", getString(R.string.info_no_center));
                }
                break;
            case 5:
                selectOption(contactCard);
                fragment = ContactFragment.newInstance();
                break;
            case 40:
                fragment = PromotionListFragment.newInstance();
                break;
            case 50:
                // Step 50 only starts the camera permission check, which then launches the
                // scanner; any exception is logged.
                try {
                    helpButton.setVisibility(View.VISIBLE);
                    onNotificationsChanged();
                    checkCameraPermission();
                } catch (Exception e) {
                    AppUtils.logInfo("ERROR Escaner: " + e.toString());
                }
                break;
            case 60:
                fragment = ActionFragment.newInstance();
                break;
            case 70:
                fragment = PriceListFragment.newInstance();
                break;
            case -10:
                // Logout shows a confirmation dialog in style 1 and creates no screen.
                showMessageDialog(1, getResources().getString(R.string.logout_message), getResources().getString(R.string.logout_accept), getResources().getString(R.string.logout_cancel));
                break;
            default:
                // Any step not listed, such as 0 or 6, falls back to a home screen; it replaces
                // the container when the step is below 20.
                fragment = HomeFragment.newInstance();
                break;
        }
        // The drawer is unlocked, and the title and back button are set only when a screen was
        // actually created.
        if (fragment != null) {
            titleView.setText(fragment.getTitle(getResources()));
            shouldShowBackButton = fragment.shouldShowBackButton();
            ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if (_step < 20) {
                androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(FULL_FRAGMENT_ID, fragment);
                transaction.commit();
            } else {
                onSwitchFragment(fragment);
            }
            if (shouldUpdateBackButton) {
                showBackButton(shouldShowBackButton);
            }
        }
    }


    @Override
    public void onBack() {
        // Pops the top screen and unregisters it. A DataViewFragment directly below is refreshed
        // first: bindData when a DataFormFragment is on top, loadItems otherwise.
        List<BaseFragment> activeScreens = getActiveScreens();
        if (activeScreens != null && activeScreens.size() > 0) {
            final BaseFragment lastFragment = activeScreens.get(activeScreens.size() - 1);
            if (activeScreens.size() > 1) {
                BaseFragment previousFragment = activeScreens.get(activeScreens.size() - 2);
                if (previousFragment instanceof DataViewFragment) {
                    if (lastFragment instanceof DataFormFragment) {
                        ((DataViewFragment) previousFragment).bindData();
                    }else{
                        ((DataViewFragment) previousFragment).loadItems();
                    }
                }
                // With a CardFragment on top, popBackStack is called size - 2 extra times before the final
                // call. For example, 4 screens lead to 3 calls in total. Only the top screen is
                // unregistered by removeFragment.
                if (lastFragment instanceof CardFragment) {
                    for (int i = 0; i < activeScreens.size() - 2; i++) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            }
            // This is the one pop that happens for every top screen.
            getSupportFragmentManager().popBackStack();
            // The weak reference for the popped screen is dropped so that it no longer counts as
            // active.
            removeFragment(lastFragment);
        }
    }

    @Override
    public LocationManager getLocationManager(String _service) {
        // The given service name is looked up on this activity and the result is cast to
        // LocationManager.
        return (LocationManager)getSystemService(_service);
    }

    //region DIALOG
    public void showMessageDialog(int _style, String _message, String _positiveButtonText, String _negativeButtonText) {
        // Uses the platform FragmentManager and the shared dialog tag.
        FragmentManager fm = getFragmentManager();
        MessageDialogFragment customDialogFragment = MessageDialogFragment.newInstance(_style, _message, _positiveButtonText, _negativeButtonText);
        customDialogFragment.show(fm, FRAGMENT_DIALOG_TAG);
    }

    public void startBarcodeScanner() {
        // Request code 0 routes the scanner's result to case 0 in onActivityResult.
        Intent intent = new Intent(this, BarcodeScanner.class);
        startActivityForResult(intent, 0);
    }

    public Map parseQueryParams(String _url) {
        // Only tienda and servicio are read. For example, a query of tienda=7&servicio=42 gives
        // {tienda=7, servicio=42}, and a missing key maps to null.
        Uri uri = Uri.parse(_url);

        Map<String, String> queryParams = new HashMap<String, String>();
        String value = uri.getQueryParameter("tienda");
        String value1 = uri.getQueryParameter("servicio");
        queryParams.put("tienda", value);
        queryParams.put("servicio", value1);
        return queryParams;
    }

    private void applySelectedCenter() {
        // storeId must be non-null; a value that is not a number names no center.
        Center selectedCenter = null;
        try {
            // For example, "12" selects center 12. "abc" throws NumberFormatException, which is
            // swallowed, so nothing changes.
            selectedCenter = AppState.getInstance().getCenterById(Integer.parseInt(storeId));
        } catch (NumberFormatException e) {
        }
        if(selectedCenter != null) {
            AppState.getInstance().selectedCenter = selectedCenter;
            // Home screens are refreshed here and again by reloadFragments, which also reloads
            // promotion lists.
            refreshHomeFragments();

            reloadFragments();
            List<Fragment> fragments = getActiveFragments();
            final Fragment lastFragment = fragments.get(fragments.size() - 1);
            // A home screen on top is attached to this activity again after the center changes.
            if (lastFragment instanceof  HomeFragment) {
                ((HomeFragment) lastFragment).attachActivity(this);
            }
        }
    }

    /**
     * Loads ticket details for a scanned code and center off the main thread. On the main thread
     * it then either opens checkout or shows an error, and it clears the pending pair in each
     * outcome.
     */
    public class TicketDetailTask extends AsyncTask<String, Integer, Void> {

        private String qrCode;
        private String centreId;
        private ApiResponse response;
        /**
         * Decided in the background; when it is false no request is made and response stays null.
         */
        private boolean connected;

        public TicketDetailTask(String _qrCode, String _centreId) {
            qrCode = _qrCode;
            centreId = _centreId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(String... params) {

            // The network is checked first, so no server call is made while offline.
            connected = NetworkUtils.isNetworkAvailable(WelcomeActivity.this);
            if (connected) {
                response = ServerApi.loadTicketDetail(qrCode, centreId);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismisses the dialog that validateQr opened before starting this task.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // While the activity is paused, the result is dropped and the pending pair is left
            // unchanged.
            if (isActive) {
                if (!connected) {
                    AppUtils.showPopup(WelcomeActivity.this, getString(R.string.dialog_error_title), getString(R.string.qr_no_connection));
                } else if (response.isSuccess()) {
                    Service service = (Service)response.getData();
                    // Only a service whose status matches STATUS_0 opens checkout. The checkout
                    // flag is true unless the service type matches TYPE_2.
                    if (service.status.matches(Service.ServiceStatus.STATUS_0)) {
                        CheckoutFragment checkoutFragment = CheckoutFragment.newInstance(service, !service.serviceType.matches(Service.ServiceType.TYPE_2));
                        onSwitchFragment(checkoutFragment);
                        storeId = null;
                        serviceId = null;
                    }else{
                        storeId = null;
                        serviceId = null;
                        AppUtils.showPopup(WelcomeActivity.this, getString(R.string.dialog_error_title), getString(R.string.service_not_available));
                    }
                } else {
                    storeId = null;
                    serviceId = null;
                    AppUtils.showPopup(WelcomeActivity.this, getString(R.string.dialog_error_title), getString(R.string.ticket_fetch_error));
                }
            }
        }
    }
    //endregion Dialog


    //region QR

    private void validateQr(String _qrCode) {
        // A null code is ignored. Posting to handler runs the check after onActivityResult has
        // returned.
        if (_qrCode != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    AppUtils.logInfo("XXXYY2 QR result: ValidarQR: " + _qrCode);
                    //Comprobamos (mal) si es una url válida.
                    boolean validQr = (_qrCode.contains("tienda") && _qrCode.contains("servicio"));

                    // When both names are present and both parsed values are non-empty, the code
                    // becomes a pending selection and the method returns before any ticket lookup.
                    if (validQr) {
                        //Obtenemos los parámetros.
                        Map<String, String> params = parseQueryParams(_qrCode);
                        String tienda = params.get("tienda");
                        String servicio = params.get("servicio");
                        if (tienda != null && servicio != null && !tienda.isEmpty() && !servicio.isEmpty()) {
                            setPendingSelection(tienda, servicio);
                            return;
                        }
                    }
                    //Sin tienda y servicio válidos se limpia la selección pendiente.
                    storeId = null;
                    serviceId = null;

                    // The notice appears only when a selected center is not busy and the stored
                    // noVolverAMostrar flag is not true; the dialog receives that same key.
                    if(AppState.getInstance().selectedCenter != null && !AppState.getInstance().selectedCenter.busy) {
                        SharedPreferences prefs = getSharedPreferences("fenvirio_prefs", Context.MODE_PRIVATE);
                        //Ya mostramos si el usuario no dice explícitamente que no lo quiere volver a ver.
                        if (!prefs.getBoolean("noVolverAMostrar", false)) {
                            PopUpDialogFragment dialog = PopUpDialogFragment.newInstanceWithOptions(false, getString(R.string.qr_scan_notice), "OK", "", true, "noVolverAMostrar");
                            dialog.show(getFragmentManager(), "PopUp");
                        }
                    }

                    // A ticket lookup needs a selected center. The raw scanned text is sent as the
                    // code, behind a progress dialog the user cannot cancel.
                    if(AppState.getInstance().selectedCenter != null) {
                        AppUtils.logInfo("XXXYY2 QR result: ValidarQR: centre "+ AppState.getInstance().selectedCenter.centerId);
                        progressDialog = ProgressDialog.show(WelcomeActivity.this, "", getString(R.string.qr_loading), true, false);
                        new TicketDetailTask(_qrCode, AppState.getInstance().selectedCenter.centerId).execute();
                    }else{
                        AppUtils.logInfo("XXXYY2 QR result: ValidarQR: no CENTRE ");
                        AppUtils.showPopup(WelcomeActivity.this, "", getString(R.string.qr_no_center));
                    }
                }
            });
        }
    }

    //endregion QR

    private final int HOME_INDX = 1;
    /**
     * Every screen, whether replaced or stacked, is placed in this one container.
     */
    private final int FULL_FRAGMENT_ID = R.id.full_fragment_container;
    /**
     * Tag used by showMessageDialog.
     */
    private final String FRAGMENT_DIALOG_TAG = "CustomDialog";
    /**
     * Tag checked in onSwitchFragment, so only one map screen is open at a time.
     */
    private final String MAP_TAG = "SelectCenterMap";


    public void removeFragment(BaseFragment _fragment) {

        // Compares by identity against each live reference. If the same fragment was registered
        // twice, only the last matching reference is removed, and references whose fragment was
        // collected stay in the list.
        WeakReference fragRef = null;
        for (Object fragment : fragmentRefs) {
            WeakReference frag = (WeakReference) fragment;
            Fragment f = (Fragment) frag.get();
            if (f != null && f == _fragment) {
                fragRef = frag;
            }
        }
        if (fragRef != null) {
            fragmentRefs.remove(fragRef);
        }
    }
    public void checkCameraPermission() {
        // The runtime check happens only above API 22; on older versions the scanner starts
        // without one.
        String permission = Manifest.permission.CAMERA;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int grant = ContextCompat.checkSelfPermission(this, permission);
            if (grant != PackageManager.PERMISSION_GRANTED) {
                AppUtils.logDebug("getPermisosCamara openQR.NO");
                String[] permission_list1 = {permission};
                // The grant arrives in onRequestPermissionsResult under cameraRequestCode, which
                // starts the scanner.
                requestPermissions(permission_list1, cameraRequestCode);
            } else {
                AppUtils.logDebug("getPermisosCamara openQR.1");
                startBarcodeScanner();
            }
        } else {
            AppUtils.logDebug("getPermisosCamara openQR.2");
            startBarcodeScanner();
        }
    }

    public void onQrScanResult(boolean _success) {

        // On success, the pending serviceId is passed as the code to validate, and a null
        // serviceId makes validateQr do nothing. On failure, a popup appears and the pending pair
        // is cleared.
        if (_success) {
            validateQr(serviceId);
        } else {
            AppUtils.showPopup(activity, "", getString(R.string.qr_scan_failed));
            storeId = null;
            serviceId = null;
        }

    }

    @Override
    public int getScreenWidth() {
        // Width in pixels, captured once in onCreate.
        return screenWidth;
    }

    public void setPendingSelection(String _storeId, String _serviceId) {
        // Sets both ids and applies them at once, without waiting for onResume.
        storeId = _storeId;
        serviceId = _serviceId;
        applySelectedCenter();

    }
    //Fragment handling.
    List fragmentRefs;

    @Override
    public void registerFragment(Fragment _fragment){
        // Weak references let discarded fragments be collected; the order of registration decides
        // which screen counts as the top one.
        fragmentRefs.add(new WeakReference(_fragment));
    }

    /**
     * Fragments are returned in registration order, and only those for which isAdded() is true. Every
     * caller treats the last element as the topmost screen, so that order is an invariant of the
     * whole activity.
     */
    public List getActiveFragments() {
        java.util.ArrayList ret = new java.util.ArrayList();
        for (Object fragmentRef : fragmentRefs) {
            WeakReference ref = (WeakReference) fragmentRef;
            Fragment f = (Fragment) ref.get();
            if (f != null) {
                // Registered fragments that are not currently added, whether not yet attached or
                // already removed, are skipped.
                if (f.isAdded()) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    public List getActiveScreens() {
        // Uses the same filter but keeps only BaseFragment screens, so its last element can differ
        // from that of getActiveFragments.
        java.util.ArrayList ret = new java.util.ArrayList();
        for (Object fragmentRef : fragmentRefs) {
            WeakReference ref = (WeakReference) fragmentRef;
            Fragment f = (Fragment) ref.get();
            if (f != null && f instanceof BaseFragment) {
                if (f.isAdded()) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    @Override
    public void onFinish() {
        // Unwinds a finished flow below a confirmation screen. With more than 3 screens it checks
        // the three below for checkout, promotion and promotion list; with 3 it checks checkout at
        // -2 and promotion at -3; with 2 it checks only checkout.
        List<BaseFragment> activeScreens = getActiveScreens();
        if (activeScreens != null && activeScreens.size() > 0) {
            int count = 0;
            BaseFragment lastFragment = activeScreens.get(activeScreens.size() - 1);
            if (lastFragment instanceof ConfirmationFragment) {
                if (activeScreens.size() > 3) {
                    BaseFragment fragment1 = activeScreens.get(activeScreens.size() - 2);
                    BaseFragment fragment2 = activeScreens.get(activeScreens.size() - 3);
                    BaseFragment fragment3 = activeScreens.get(activeScreens.size() - 4);
                    if (fragment1 instanceof CheckoutFragment) {
                        getSupportFragmentManager().beginTransaction().remove(fragment1).commit();
                        removeFragment(fragment1);
                        count++;
                    }
                    if (fragment2 instanceof PromotionFragment) {
                        getSupportFragmentManager().beginTransaction().remove(fragment2).commit();
                        removeFragment(fragment2);
                        count++;
                    }
                    if (fragment3 instanceof PromotionListFragment) {
                        getSupportFragmentManager().beginTransaction().remove(fragment3).commit();
                        removeFragment(fragment3);
                        count++;
                    }
                }else if (activeScreens.size() > 2) {
                    BaseFragment fragment1 = activeScreens.get(activeScreens.size() - 2);
                    BaseFragment fragment3 = activeScreens.get(activeScreens.size() - 3);
                    if (fragment1 instanceof CheckoutFragment) {
                        getSupportFragmentManager().beginTransaction().remove(fragment1).commit();
                        removeFragment(fragment1);
                        count++;
                    }
                    if (fragment3 instanceof PromotionFragment) {
                        getSupportFragmentManager().beginTransaction().remove(fragment3).commit();
                        removeFragment(fragment3);
                        count++;
                    }
                }else if (activeScreens.size() > 1) {
                    BaseFragment fragment1 = activeScreens.get(activeScreens.size() - 2);
                    if (fragment1 instanceof CheckoutFragment) {
                        getSupportFragmentManager().beginTransaction().remove(fragment1).commit();
                        removeFragment(fragment1);
                        count++;
                    }
                }
                // Example: Home, PromotionList, Promotion, Checkout and Confirmation give count 3,
                // one pop for the confirmation, then 3 default back presses, and finally a home
                // refresh.
                getSupportFragmentManager().popBackStack();
                removeFragment(lastFragment);
                for(int i = 0; i < count; i++) {
                    super.onBackPressed();
                }
                refreshHomeFragments();
            }
        }
        // The rating prompt is offered every time onFinish runs, whatever screen is on top, until
        // the user chooses to rate.
        showGooglePlayDialog();
    }

    private void showGooglePlayDialog() {
        // Declining does nothing, so the prompt appears again on the next onFinish; only
        // openPlayStore marks it as answered.
        if(!SessionPrefs.isPopUpRated(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Google Play")
                    .setMessage(activity.getResources().getString(R.string.rate_app_message))
                    .setPositiveButton(activity.getResources().getString(R.string.rate_app_accept),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            openPlayStore();
                                        }
                                    });
                                }
                            })
                    .setNegativeButton(activity.getResources().getString(R.string.rate_app_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                    .show();
        }
    }

    private void refreshHomeFragments() {
        // Every active home screen is redrawn, not only the top one.
        List<BaseFragment> activeScreens = getActiveScreens();
        if (activeScreens != null && activeScreens.size() > 0) {
            for (BaseFragment activeScreen : activeScreens) {
                if (activeScreen instanceof HomeFragment) {
                    ((HomeFragment)activeScreen).refreshView();
                }
            }
        }
    }

    private void reloadFragments() {
        // Promotion lists reload their content and home screens redraw; other screens are left
        // untouched.
        List<BaseFragment> activeScreens = getActiveScreens();
        if (activeScreens != null && activeScreens.size() > 0) {
            for (BaseFragment activeScreen : activeScreens) {
                if (activeScreen instanceof PromotionListFragment) {
                    ((PromotionListFragment)activeScreen).reloadContent();
                }else if (activeScreen instanceof HomeFragment) {
                    ((HomeFragment)activeScreen).refreshView();
                }
            }
        }
    }

    @Override
    public void onNotificationsChanged() {
        // Notifications are stored as one semicolon-separated string, and the badge shows the
        // number of pieces. "a;b;c" gives 3, "a" gives 1, and "a;" also gives 1, because split
        // drops trailing empty pieces.
        String notificaciones = SessionPrefs.getNotifications(this);

        // An empty string hides both the count text and its layout.
        if (notificaciones.equals("")) {
            countText.setVisibility(View.INVISIBLE);
            countLayout.setVisibility(View.INVISIBLE);
        } else {
            if(!notificaciones.contains(";")) {
                countText.setText("1");
            }else{
                String[] nos = notificaciones.split(";");
                int count = nos.length;
                countText.setText(count+"");
            }
            countText.setVisibility(View.VISIBLE);
            countLayout.setVisibility(View.VISIBLE);
        }

    }

    //region TITOL
    @Override
    public void onFragmentResumed() {
        // Whenever a screen resumes, the header is synced with the top screen: its title and back
        // button, the help button and badge for home, and the icon in place of the base title.
        List<BaseFragment> activeScreens = getActiveScreens();
        if (activeScreens != null && activeScreens.size() > 0) {
            final BaseFragment lastFragment = activeScreens.get(activeScreens.size() - 1);
            String title = lastFragment.getTitle(getResources());
            boolean showBackButton = lastFragment.shouldShowBackButton();
            titleView.setText(title);
            showBackButton(showBackButton);

            if (lastFragment instanceof HomeFragment) {
                helpButton.setVisibility(View.VISIBLE);
                onNotificationsChanged();
            }

            if (titleView.getText().toString().equals(getString(R.string.base_screen_title))) {
                titleView.setVisibility(View.GONE);
                titleIcon.setVisibility(View.VISIBLE);
            }else{
                titleView.setVisibility(View.VISIBLE);
                titleIcon.setVisibility(View.GONE);
            }
        }
    }
    //endregion TITOL

}
