/*
 * Starts a fresh stub booking server before each test, points the app's API client at it, and
 * clears the shared AppState user and centers; the server is stopped after the test. Tests call
 * ServerApi and CenterApi directly and check status codes and parsed models. What the server
 * stored is read back through its account, walletBalance and passwordReminders accessors. AppState
 * is one shared instance, so a reply that sets the user or the centers is seen by every later call
 * in the same test, including the session token those calls send.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.booking.Payment;
import app.booking.Promotion;
import app.booking.Service;
import app.booking.User;
import app.screens.AppUtils;
import app.screens.SessionPrefs;
import app.state.AppState;
import stubserver.StubBookingServer;

/**
 * The rules the account and API jobs rest on, straight against the stub booking server (no
 * screens): the login hash, the role and signature of each user request, the parse of each reply
 * into models and AppState, and the error codes the screens tell apart.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private StubBookingServer server;
    /**
     * Shared singleton: its user and centers carry over between tests unless start clears them.
     */
    private final AppState state = AppState.getInstance();

    @Before
    public void start() throws Exception {
        // pointAppHere returns the server itself, so one chain both starts it and sends the app's
        // requests to it.
        server = StubBookingServer.start().pointAppHere();
        state.user = null;
        state.centers.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginHashesUserDateAndPasswordAndFillsTheUser() {
        assertEquals(402, ServerApi.authenticate("ana@example.com", AppUtils.md5("otra"), "es"));
        assertEquals(402, ServerApi.authenticate("nadie@example.com", AppUtils.md5("secreto1"), "es"));
        assertEquals(402, ServerApi.authenticate("ana", AppUtils.md5("secreto1"), "es"));   // no @: not even asked
        // None of the three failed logins set a user.
        assertNull(state.user);
        // The user name is encoded in the address: a '+' stays a '+'.
        assertTrue(ServerApi.register(newUser("ana+coche@example.com", "clave9", ""), "es").isSuccess());
        // A freshly registered account logs in right away with the same hash.
        assertEquals(200, ServerApi.authenticate("ana+coche@example.com", AppUtils.md5("clave9"), "es"));

        assertEquals(200, ServerApi.authenticate("ana@example.com", AppUtils.md5("secreto1"), "es"));
        User ana = state.user;
        // The session token kept in AppState is 32 characters long.
        assertEquals(32, ana.token.length());
        assertEquals("1", ana.userId);
        assertEquals("Ana Pérez", ana.name);
        // The birth date is kept as dd-MM-yyyy, not in the server's form.
        assertEquals("12-04-1985", ana.birthDate);
        assertFalse(ana.invoiceRequested);
        assertEquals(1, ana.payments.size());
        Payment card = (Payment) ana.payments.get(0);
        assertEquals("101", card.paymentId);
        assertEquals("************4242", card.cardReference);
        assertEquals("Visa personal", card.alias);
    }

    @Test
    public void eachUserRequestCarriesItsRoleAndSignature() throws Exception {
        // A real Activity gives SessionPrefs a context to store the credentials in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // 1 sign-up, signed with the new password: 200 reads as 201; a taken email 205; a refusal its reason.
        User pepa = newUser("pepa@example.com", "nueva9", "BIENVENIDA5");
        ApiResponse created = ServerApi.register(pepa, "es");
        assertEquals(201, created.getStatusCode().intValue());
        assertTrue(created.isSuccess());
        // The server stores the 12/05/1990 birth date as 1990-05-12, and the welcome code credits
        // the new wallet with 5.0.
        assertEquals("1990-05-12", server.account("pepa@example.com").profile.getString("fecha_nacimiento"));
        assertEquals(5.0, server.walletBalance("pepa@example.com"), 0.001);
        assertEquals(205, ServerApi.register(newUser("ana@example.com", "x", ""), "es").getStatusCode().intValue());
        ApiResponse refused = ServerApi.register(newUser("eva@example.com", "x", "NOEXISTE"), "es");
        assertEquals(202, refused.getStatusCode().intValue());
        assertEquals("El código de bienvenida no es válido", refused.getData());
        // A refused registration leaves no account behind.
        assertNull(server.account("eva@example.com"));

        // 2 forgotten password, a known email (with role 1 it would be 205: taken) and an unknown one.
        assertTrue(ServerApi.signUp(reminder("luis@example.com")).isSuccess());
        assertEquals(205, ServerApi.signUp(reminder("nadie@example.com")).getStatusCode().intValue());
        // Only the known email leaves a reminder on the server.
        assertEquals(1, server.passwordReminders().size());

        // 3 password change, signed with the current password; the server's 402 for a wrong one
        // comes back as 402 and nothing is stored.
        assertEquals(200, ServerApi.authenticate("pepa@example.com", AppUtils.md5("nueva9"), "es"));
        // Saved first so there are stored credentials to compare: a refused change must leave this
        // hash, and a successful one must replace it.
        SessionPrefs.saveCredentials(activity, "pepa@example.com", AppUtils.md5("nueva9"));
        assertEquals(402, ServerApi.updateUser(passwordChange("mala", "otra10"), activity).getStatusCode().intValue());
        assertEquals(AppUtils.md5("nueva9"), SessionPrefs.getPassword(activity));
        assertTrue(ServerApi.updateUser(passwordChange("nueva9", "otra10"), activity).isSuccess());
        assertEquals(AppUtils.md5("otra10"), SessionPrefs.getPassword(activity));
        // The server now refuses the old password and accepts the new one.
        assertEquals(402, ServerApi.authenticate("pepa@example.com", AppUtils.md5("nueva9"), "es"));
        assertEquals(200, ServerApi.authenticate("pepa@example.com", AppUtils.md5("otra10"), "es"));

        // 4 profile change, by session token: AppState takes the stored account, token kept.
        String token = state.user.token;
        User profile = new User();
        profile.email = "pepa@example.com";
        profile.name = "Pepa Gil Sanz";
        profile.postalCode = "11002";
        profile.birthDate = "12/05/1990";
        assertTrue(ServerApi.changeUser(profile).isSuccess());
        assertEquals("Pepa Gil Sanz", state.user.name);
        assertEquals("11002", state.user.postalCode);
        assertEquals("", state.user.phone);   // never given: not stored as the text "null"
        assertEquals(token, state.user.token);
        profile.email = "luis@example.com";   // taken
        // A taken email is refused with 205, and state.user keeps the old email.
        assertEquals(205, ServerApi.changeUser(profile).getStatusCode().intValue());
        assertEquals("pepa@example.com", state.user.email);
    }

    @Test
    public void repliesAreParsedIntoModelsAndAppState() {
        // Logging in first puts Ana's token in AppState for every later call.
        ServerApi.authenticate("ana@example.com", AppUtils.md5("secreto1"), "es");

        assertTrue(CenterApi.loadCenters().isSuccess());
        assertEquals(3, state.centers.size());
        // Center names are looked up by a numeric id.
        assertEquals("Lavado Sevilla Norte", state.getCenterName(2));
        Location malaga = new Location("test");
        malaga.setLatitude(36.72);
        malaga.setLongitude(-4.42);
        // Sorted by distance from a point near Málaga, center 3 comes first.
        assertEquals("3", state.getCentersByDistance(malaga).get(0).centerId);
        server.setServerTime("12:00:00");
        assertEquals("12:00:00", CenterApi.getUtcHour());
        assertEquals(4, CenterApi.loadTickets("1").size());

        // The data is a list of Service whose first element is the most recent ticket.
        ArrayList<?> tickets = (ArrayList<?>) ServerApi.loadTicketList().getData();
        Service newest = (Service) tickets.get(0);
        assertEquals("Lavado completo", newest.description);
        assertEquals("2", newest.centerId);
        assertEquals(9.0f, newest.chargedAmount, 0.001f);
        assertEquals("2024-06-10 12:05:00", newest.registrationDate);
        // A ticket can also be looked up by its QR code and a center id.
        Service byQr = (Service) ServerApi.loadTicketDetail("QR-CAD-2", "1").getData();
        assertEquals("12", byQr.centerServiceId);

        assertEquals(20.0f, ServerApi.getBalance(), 0.001f);
        JSONArray movements = ServerApi.getWalletMovements();
        assertEquals("Lavado rápido", movements.optJSONObject(0).optString("promotionText"));
        assertEquals(4, ((ArrayList<?>) ServerApi.loadPromotions("1").getData()).size());
        // The lookup ignores case: amigo3 finds the promotion coded AMIGO3.
        assertEquals("AMIGO3", ((Promotion) ServerApi.loadPromotion("amigo3").getData()).code);
        // An unknown code gives null data.
        assertNull(ServerApi.loadPromotion("NOEXISTE").getData());

        Payment card = state.findPayment("101");
        card.alias = "Tarjeta azul";
        assertTrue(ServerApi.updatePayment(card).isSuccess());
        ArrayList<?> before = state.user.payments;
        assertTrue(ServerApi.loadPayments().isSuccess());
        // loadPayments puts a new list in the user instead of filling the old one, so a list taken
        // before no longer reflects the server.
        assertNotSame(before, state.user.payments);
        assertEquals("Tarjeta azul", state.findPayment("101").alias);
        assertTrue(ServerApi.deletePayment(state.findPayment("101")).isSuccess());
        assertTrue(state.user.payments.isEmpty());
        // A delete removes the card both from AppState and from the server's account.
        assertTrue(server.account("ana@example.com").cards.isEmpty());
    }

    @Test
    public void errorRepliesGiveTheCodesTheScreensTellApart() throws Exception {
        ServerApi.authenticate("ana@example.com", AppUtils.md5("secreto1"), "es");
        // The server's 404s (an unknown QR code, a card the user has not) come back with its text.
        ApiResponse noService = ServerApi.loadTicketDetail("QR-NO", "1");
        assertEquals(404, noService.getStatusCode().intValue());
        assertEquals("Servicio no encontrado", noService.getJsonObject().optString("errorTxt"));
        Payment other = new Payment();
        other.paymentId = "201";
        assertEquals(404, ServerApi.deletePayment(other).getStatusCode().intValue());
        // The refused delete leaves Ana's own card in AppState.
        assertEquals(1, state.user.payments.size());
        // An unsigned user request reaches the endpoint, which refuses it (401).
        User unsigned = reminder("ana@example.com");
        unsigned.role = User.UserRole.ROLE_2;
        assertEquals(401, ApiClient.postSignedJson("usuarios.php", unsigned.toJson(), false, null, null, null).getStatusCode().intValue());
        // A lost session (401); the readers that return values fall back.
        state.user.token = "caducado";
        assertEquals(401, ServerApi.loadTicketList().getStatusCode().intValue());
        // The readers that return values give 0, an empty array and an empty list instead of an
        // error.
        assertEquals(0f, ServerApi.getBalance(), 0f);
        assertEquals(0, ServerApi.getWalletMovements().length());
        assertTrue(CenterApi.loadTickets("1").isEmpty());
        // No server at all: login says 402 (shown as wrong credentials), the hour is "".
        server.stop();
        assertEquals(402, ServerApi.authenticate("ana@example.com", AppUtils.md5("secreto1"), "es"));
        assertEquals("", CenterApi.getUtcHour());
        // With no server, signUp reports 429.
        assertEquals(429, ServerApi.signUp(reminder("ana@example.com")).getStatusCode().intValue());
    }

    private static User newUser(String email, String password, String welcomeCode) {
        User user = new User();
        user.email = email;
        user.password = AppUtils.md5(password);
        // oldPassword repeats the new hash, since a sign-up has no earlier password.
        user.oldPassword = user.password;
        user.name = "Pepa Gil";
        user.welcomeCode = welcomeCode;
        user.birthDate = "12/05/1990";
        return user;
    }

    private static User reminder(String email) {
        User user = new User();
        user.email = email;
        user.password = "rememberPassword";
        return user;
    }

    private static User passwordChange(String current, String fresh) {
        User user = new User();
        // Both passwords are MD5 hashes, the same form SessionPrefs stores.
        user.password = AppUtils.md5(fresh);
        user.oldPassword = AppUtils.md5(current);
        return user;
    }
}
