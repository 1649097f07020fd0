/*
 * Tests the main screen end to end: the menu, home, the map and nearest center, center info, help
 * and web pages, the release popup, the push-token request and closing time. Most tests call
 * home(), which creates an AppHost, logs in and waits for home's main layer. deviceAt must be
 * called before home() so the app finds the location at start-up. Screens are identified by the
 * last entry of getActiveScreens, the toolbar title and the back button's visibility. The static
 * rules isTimeAllowed and buildNotificationText are called directly. tearDown resets the billing
 * status and the static animation timer, because static fields outlive each test under
 * Robolectric.
 */
package fenvirio.com.fenvirio.FenviRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.booking.Center;
import app.screens.InfoFragment;
import app.state.AppState;
import maps.MapController;
import maps.MapHostFragment;
import markers.MapMarker;
import v4.Billing;
import v4.BillingEvent;

/**
 * Main screen and navigation: the menu, home, choosing a center on the map, the nearest
 * center, center info, help and web pages, the new-release popup, the push-token request and the
 * closing-time rule, each from the app's start through the stub booking server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenJobsTest {
    /**
     * Stays null until home() or a test creates it, which tearDown checks before stopping it.
     */
    private AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The reported status is static, so a test that sets NEW_RELEASE would otherwise leak it
        // into the next test.
        Billing.setReportedStatus(BillingEvent.NO_NEW_RELEASE);
        // A static timer can keep firing after its activity is gone, so it is cancelled between
        // tests.
        if (HomeFragment.animTimer != null) {
            HomeFragment.animTimer.cancel();
        }
        if (host != null) {
            host.stop();
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void menuCardsOpenTheirScreensAndBackFollowsOnBackPressed() throws Exception {
        WelcomeActivity w = home();

        openCard(1);   // my data: a top-level screen, back goes home
        assertTop(DataViewFragment.class, "Mis datos", false);
        w.onBackPressed();
        host.settle();
        assertTop(HomeFragment.class, "Inicio", false);

        openCard(2);   // change password stacks over home, back pops it
        assertTop(ChangePasswordFragment.class, "Cambiar contraseña", true);
        // Two active screens: the password screen stacked over home.
        assertEquals(2, w.getActiveScreens().size());
        // back_layout is the toolbar's back button.
        w.findViewById(R.id.back_layout).performClick();
        host.settle();
        assertTop(HomeFragment.class, "Inicio", false);

        openCard(3);
        assertTop(ItemListFragment.class, "Mis pedidos", false);
        w.onBackPressed();
        host.settle();
        assertTop(HomeFragment.class, "Inicio", false);

        openCard(5);
        assertTop(ContactFragment.class, "Contacto", false);
        openCard(0);
        assertTop(HomeFragment.class, "Inicio", false);

        openCard(4);   // center info needs a center
        assertTrue(host.shows(app.getString(R.string.info_no_center)));

        openCard(6);   // logout asks first
        assertTrue(host.shows(app.getString(R.string.logout_message)));
    }

    @Test
    public void homeShowsCenterPromotionsWalletTickerBadgeAndIntroOnce() throws Exception {
        // Stored entries as checkout writes them: title#machine#start; one running, one finished,
        // one finished 45 minutes ago (dropped).
        long now = System.currentTimeMillis();
        // Worked numbers: 630000 ms is 10.5 minutes ahead, shown as 10 minutes; 330000 ms is 5.5
        // minutes ago, shown as 5; 2700000 ms is 45 minutes ago, beyond the half-hour kept.
        String running = "Lavado rápido#1#" + stamp(now + 630000);
        String finished = "Lavado completo#2#" + stamp(now - 330000);
        String old = "Programado#3#" + stamp(now - 2700000);
        // The old entry is stored between the other two, so the expected rewrite also shows that
        // the remaining entries keep their order.
        prefs().edit().putString("notif", running + ";" + old + ";" + finished).commit();

        // The preferences are written before the host starts the app, so home reads them on its
        // first show.
        host = new AppHost();
        WelcomeActivity w = (WelcomeActivity) host.login("ana@example.com", "secreto1");
        View intro = w.findViewById(R.id.intro_layer);
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.main_layer).getVisibility());
        // The intro must hide on its own within 8 s of polling, each round advancing the looper 50
        // ms.
        assertTrue(until(() -> intro.getVisibility() == View.GONE, 8000));
        host.settle();

        assertEquals(app.getString(R.string.wash_not_selected), text(R.id.name));
        // The count and price come from the stub server's data for the general promotion.
        assertEquals("1", text(R.id.count));   // the general promotion
        assertEquals(String.format("%.2f", 20f) + " €", text(R.id.price));
        String ticker = String.format(app.getString(R.string.active_notification), "Lavado rápido", "1", 10, "minutos")
                + " - " + String.format(app.getString(R.string.finished_notification), "Lavado completo", "2", 5, "minutos");
        assertEquals(ticker, text(R.id.notification_text));
        // Reading home rewrites the stored list with the stale entry removed.
        assertEquals(running + ";" + finished, prefs().getString("notif", null));
        // The badge counts the two entries left.
        assertEquals("2", text(R.id.count_text));
        assertEquals(View.VISIBLE, w.findViewById(R.id.count_layout).getVisibility());

        openCard(0);   // home again: no intro this time
        assertEquals(View.GONE, w.findViewById(R.id.intro_layer).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.main_layer).getVisibility());
    }

    @Test
    public void mapListOrdersByDistanceSearchesWithoutAccentsAndRowConfirms() throws Exception {
        deviceAt(36.7300, -4.4167);   // 1.5 km from the Málaga center: too far to select it
        WelcomeActivity w = home();
        assertEquals(app.getString(R.string.wash_not_selected), text(R.id.name));
        // Counted before the map opens, so the last assertion can show the map removed every
        // listener it added.
        Object layoutListeners = layoutListeners(w);
        MapFragment map = openMap();
        // Rows are ordered by distance from the device, nearest first.
        assertEquals(List.of("Autolavado Málaga Puerto", "Lavado Sevilla Norte", "Lavadero Cádiz Centro"), rows(map));

        map.getView().findViewById(R.id.show_search).performClick();
        TextView search = map.getView().findViewById(R.id.search_text);
        search.setText("Ca");   // fewer than 3 letters: the list stays
        host.settle();
        assertEquals(3, rows(map).size());
        search.setText("Cadiz");   // matches "Cádiz"
        host.settle();
        assertEquals(List.of("Lavadero Cádiz Centro"), rows(map));

        ((ViewGroup) map.getView().findViewById(R.id.list_container)).getChildAt(0).performClick();
        host.settle();
        assertTop(HomeFragment.class, "Inicio", false);
        assertEquals("Lavadero Cádiz Centro", text(R.id.name));
        // Cádiz's three promotions plus the general one.
        assertEquals("4", text(R.id.count));   // Cádiz's three and the general one
        // The counts are boxed Integers, compared with equals.
        assertEquals(layoutListeners, layoutListeners(w));   // the closed map left none behind
    }

    @Test
    public void mapMarkersSelectRouteAndConfirm() throws Exception {
        deviceAt(36.7300, -4.4167);
        home();
        MapFragment map = openMap();
        // The map host is the map screen's first child fragment.
        MapController controller = ((MapHostFragment) map.getChildFragmentManager().getFragments().get(0)).getController();
        // Markers are added after the centers and logos load, so they are polled for up to 10 s.
        assertTrue(until(() -> controller.getMarkers().size() == 3, 10000));
        for (MapMarker m : controller.getMarkers()) {
            assertNotNull(m.getIcon());   // the logo Glide loaded from the server
        }

        // A marker click selects the center but stays on the map, with confirm enabled.
        controller.clickMarker(marker(controller, "Lavado Sevilla Norte"));
        assertEquals("Lavado Sevilla Norte", ((TextView) map.getView().findViewById(R.id.selected_title)).getText().toString());
        assertTrue(map.getView().findViewById(R.id.confirm_button).isEnabled());
        // The route start is read before any settle, since settle would consume and drop a start
        // aimed at another package.
        map.getView().findViewById(R.id.maps_button).performClick();
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // saddr is the device position and daddr the center's; 36.7300 prints as 36.73 because the
        // double loses its trailing zeros.
        assertEquals("http://maps.google.com/maps?saddr=36.73,-4.4167&daddr=37.4086,-5.9772", route.getDataString());
        assertEquals("com.google.android.apps.maps", route.getComponent().getPackageName());

        // A click on the info window confirms that center and goes back to home.
        controller.clickInfoWindow(marker(controller, "Autolavado Málaga Puerto"));
        host.settle();
        assertTop(HomeFragment.class, "Inicio", false);
        assertEquals("Autolavado Málaga Puerto", text(R.id.name));
    }

    @Test
    public void nearestCenterIsSelectedAndInfoShowsIt() throws Exception {
        deviceAt(37.4100, -5.9772);   // 160 m from the Sevilla center
        WelcomeActivity w = home();
        openCard(4);
        assertTop(InfoFragment.class, "Información del centro", false);
        // Name, address, postcode and city, closing time and one more field of the nearest center
        // must all appear on the info screen.
        for (String shown : new String[] {"Lavado Sevilla Norte", "Avenida de la Paz 45", "41008 Sevilla", "21:30", "Lavado-Sevilla"}) {
            assertTrue(shown, host.shows(shown));
        }
        w.onBackPressed();
        host.settle();
        assertEquals("Lavado Sevilla Norte", text(R.id.name));
    }

    @Test
    public void helpDialogContactAndUnsubscribePages() throws Exception {
        WelcomeActivity w = home();
        w.findViewById(R.id.help_button).performClick();
        host.settle();
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(host.shows(app.getString(R.string.helpTitle)));
        // The help list has six entries.
        assertEquals(6, help.getListView().getAdapter().getCount());
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        openCard(5);
        assertEquals("https://app.service.example/redirect.php?funcion=CONTACTO&cadena=1&idioma=es", loadedUrl());

        openCard(1);
        top().getView().findViewById(R.id.action_button).performClick();   // "Darse de baja"
        host.settle();
        assertTop(UnsubscribeFragment.class, "Darse de baja", true);
        // The logged-in user's token, which the unsubscribe page URL must carry.
        String token = AppState.getInstance().user.token;
        assertFalse(token.isEmpty());
        assertEquals("https://app.service.example/redirect.php?funcion=BAJA&cadena=1&idioma=es&idUser=1&token=" + token, loadedUrl());
    }

    @Test
    public void newReleasePopupOpensTheStorePage() throws Exception {
        // Set before home() so the popup shows at start-up.
        Billing.setReportedStatus(BillingEvent.NEW_RELEASE);
        WelcomeActivity w = home();
        assertTrue(host.shows(app.getString(R.string.symbiosis)));
        PopUpDialogFragment popup = (PopUpDialogFragment) w.getFragmentManager().findFragmentByTag("PopUpNewRelease");
        popup.getView().findViewById(R.id.positiveButton).performClick();
        // Read before settle, since settle would consume and drop this start aimed at the store.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=fenvirio.com.fenvirio.FenviRio", store.getDataString());
        host.settle();
        assertFalse(host.shows(app.getString(R.string.symbiosis)));

        openCard(0);   // shown at most once an hour
        assertFalse(host.shows(app.getString(R.string.symbiosis)));
    }

    @Test
    public void failedPushTokenRequestIsIgnored() throws Exception {
        WelcomeActivity w = home();
        // The same request home made; without Google Play services it fails.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        // Polled for up to 60 s, waiting for the token task to complete.
        assertTrue(until(token::isComplete, 60000));
        host.settle();
        assertFalse(token.isSuccessful());
        assertNull(AppState.getInstance().deviceToken);
        assertTrue(host.server.account("ana@example.com").devices.isEmpty());
        assertTop(HomeFragment.class, "Inicio", false);
    }

    @Test
    public void washButtonsFollowTheCenterClosingTime() throws Exception {
        deviceAt(36.5300, -6.2925);   // at the Cádiz center, which closes at 22:00
        home();
        // One second past the 22:00 closing, so the quick wash must be refused.
        host.server.setServerTime("22:00:01");
        host.current.findViewById(R.id.ll_quick_wash).performClick();
        host.settle();
        assertTrue(host.shows(app.getString(R.string.wash_off_hours)));
        ((WelcomeActivity) host.current).getFragmentManager().findFragmentByTag("PopUp").getView()
                .findViewById(R.id.positiveButton).performClick();
        // One second before closing, so the wash goes on to the promotions screen.
        host.server.setServerTime("21:59:59");
        host.current.findViewById(R.id.ll_quick_wash).performClick();
        host.settle();
        assertTrue(top() instanceof PromotionFragment);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void closingTimeRulePadsEachPartAndAllowsUpToClosing() {
        assertTrue(HomeFragment.isTimeAllowed(center("21:5"), "21:04:59"));   // "21:05:00"
        assertFalse(HomeFragment.isTimeAllowed(center("21:5"), "21:05:01"));
        assertFalse(HomeFragment.isTimeAllowed(center("9:30"), "10:00:00"));   // "09:30:00"
        assertTrue(HomeFragment.isTimeAllowed(center("22:00"), "22:00:00"));
        // Seconds are compared too: 22:00:15 is before 22:00:30.
        assertTrue(HomeFragment.isTimeAllowed(center("22:00:30"), "22:00:15"));
        // An empty closing time or a null center allow any time.
        assertTrue(HomeFragment.isTimeAllowed(center(""), "23:59:59"));
        assertTrue(HomeFragment.isTimeAllowed(null, "23:59:59"));
    }

    @Test
    public void tickerTextsKeepHalfAnHourAndPickTheirUnits() {
        Resources res = app.getResources();
        long now = System.currentTimeMillis();
        String done = app.getString(R.string.finished_notification);
        // 1850000 ms is 30 minutes 50 seconds ago, still shown as 30 minutes; 1870000 ms is 31
        // minutes 10 seconds ago, dropped.
        assertEquals(String.format(done, "A", "1", 30, "minutos"), HomeFragment.buildNotificationText(res, "A#1#" + stamp(now - 1850000)));
        assertEquals("", HomeFragment.buildNotificationText(res, "A#1#" + stamp(now - 1870000)));
        // 80000 ms, 1 minute 20 seconds, uses the singular unit.
        assertEquals(String.format(done, "A", "1", 1, "minuto"), HomeFragment.buildNotificationText(res, "A#1#" + stamp(now - 80000)));
        // Under a minute the text counts seconds; 39 to 41 allows for time passing during the
        // call.
        assertTrue(HomeFragment.buildNotificationText(res, "A#1#" + stamp(now - 40000)).matches(".* (39|40|41) segundos\\."));
        // 150000 ms, 2.5 minutes ahead, shows as 2 minutes still running.
        assertEquals(String.format(app.getString(R.string.active_notification), "B", "2", 2, "minutos"),
                HomeFragment.buildNotificationText(res, "B#2#" + stamp(now + 150000)));
        // A start field that is not a timestamp gives an empty text.
        assertEquals("", HomeFragment.buildNotificationText(res, "B#2#mañana"));
    }

    @Test
    public void deviceMovingNextToAnotherCenterSwitchesHome() throws Exception {
        deviceAt(37.4100, -5.9772);   // Sevilla first
        WelcomeActivity w = home();
        openCard(0);
        assertEquals("Lavado Sevilla Norte", text(R.id.name));
        LocationManager lm = (LocationManager) w.getSystemService(Context.LOCATION_SERVICE);
        // The simulated location reaches the app's location listener.
        shadowOf(lm).simulateLocation(location(36.5300, -6.2925));   // next to Cádiz
        host.settle();
        assertEquals("Lavadero Cádiz Centro", text(R.id.name));
        // Only center 2 is left in state, so the fix delivered below can select no other center.
        AppState.getInstance().centers.removeIf(c -> !c.centerId.equals("2"));   // Sevilla the only one
        // The fix is handed to the activity directly, bypassing LocationManager.
        w.deliverLocation(location(37.4100, -5.9772));   // the next fix
        host.settle();
        assertEquals("Lavado Sevilla Norte", text(R.id.name));
    }

    // ------------------------------------------------------------------ helpers

    /** How many global layout listeners the activity's content root has. */
    private static Object layoutListeners(WelcomeActivity w) {
        // The listener list is a private field of ViewTreeObserver and is null until a listener
        // has been added.
        Object listeners = ReflectionHelpers.getField(w.findViewById(android.R.id.content).getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return listeners == null ? 0 : ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    private WelcomeActivity home() throws Exception {
        host = new AppHost();
        WelcomeActivity w = (WelcomeActivity) host.login("ana@example.com", "secreto1");
        // Waits up to 8 s for the intro to give way to the main layer.
        assertTrue(until(() -> w.findViewById(R.id.main_layer).getVisibility() == View.VISIBLE, 8000));
        host.settle();
        return w;
    }

    /** Opens the drawer and taps a card: 0 home, 1 my data, 2 password, 3 orders, 4 info, 5 contact, 6 logout. */
    private void openCard(int index) {
        WelcomeActivity w = (WelcomeActivity) host.current;
        w.findViewById(R.id.menu_button).performClick();
        host.settle();
        // Cards 0 to 5 are in the upper container; 6 is the first child of the bottom one.
        ViewGroup cards = w.findViewById(index < 6 ? R.id.options_container : R.id.bottom_option_container);
        cards.getChildAt(index < 6 ? index : 0).performClick();
        host.settle();
    }

    private MapFragment openMap() {
        host.current.findViewById(R.id.edit).performClick();
        host.settle();
        assertTop(MapFragment.class, app.getString(R.string.map_title), true);
        return (MapFragment) top();
    }

    private BaseFragment top() {
        List<?> screens = ((WelcomeActivity) host.current).getActiveScreens();
        // The last active screen is the one in front; an empty list would throw here.
        return (BaseFragment) screens.get(screens.size() - 1);
    }

    private void assertTop(Class<?> screen, String title, boolean back) {
        assertEquals(screen, top().getClass());
        assertEquals(title, text(R.id.toolbar_title));
        // The back button shows only on screens stacked over another.
        assertEquals(back ? View.VISIBLE : View.GONE, host.current.findViewById(R.id.back_layout).getVisibility());
    }

    private String text(int id) {
        return ((TextView) host.current.findViewById(id)).getText().toString();
    }

    private String loadedUrl() {
        // The URL is read from the WebView's shadow, which records the last URL loaded.
        return shadowOf((WebView) top().getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static List<String> rows(MapFragment map) {
        ViewGroup list = map.getView().findViewById(R.id.list_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's name comes from its infoLabel view.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.infoLabel)).getText().toString());
        }
        return names;
    }

    private static MapMarker marker(MapController controller, String title) {
        for (MapMarker m : controller.getMarkers()) {
            if (m.getTitle().equals(title)) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** The device grants location and knows where it is. */
    private void deviceAt(double latitude, double longitude) {
        // Grants location, enables both providers and sets the last known GPS fix, which the app
        // can read at start-up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
    }

    private static Location location(double latitude, double longitude) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static Center center(String closingTime) {
        Center c = new Center();
        c.closingTime = closingTime;
        return c;
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("FENVIRIO", Context.MODE_PRIVATE);
    }

    private static String stamp(long millis) {
        // The same form as the start field of the stored entries, title#machine#start.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(millis));
    }

    private static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        // The limit is wall-clock time; each pass also advances the looper's clock by 50 ms before
        // checking the condition.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
