/*
 * Turns account, wallet, promotion, card, ticket and device actions into ApiClient calls. Each
 * carries the logged-in user's token from AppState, except login and the three user requests
 * signed with an email and password. Most methods set a role or operation code on the model they
 * receive, send its toJson, and on success parse the reply into getData() with the booking models.
 * Several also write back into AppState: the user after a profile save, and user.payments after a
 * card reload or delete. All but registerDevice block the calling thread.
 */
package app.net;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.api.QueryParam;
import app.booking.Center;
import app.booking.Charge;
import app.booking.Payment;
import app.booking.Promotion;
import app.booking.Service;
import app.booking.TicketKeys;
import app.booking.User;
import app.screens.SessionPrefs;
import app.state.AppState;

/**
 * The account, wallet, promotion, card and ticket requests of the booking server. Each call runs
 * on the caller's thread (the screens call them from AsyncTasks) and, where a screen reads
 * getData(), leaves the parsed models there.
 *
 * The requests that change a user all go to usuarios.php; User.role tells the server which one
 * it is: ROLE_1 sign-up, ROLE_2 forgotten password, ROLE_3 password change, ROLE_4 profile change.
 */
public abstract class ServerApi {

    /**
     * Endpoint names passed to ApiClient; every user change shares USERS_ENDPOINT and every card
     * change shares PAYMENTS_ENDPOINT, told apart by the role or operation code in the body.
     */
    static final String USERS_ENDPOINT = "usuarios.php";
    static final String WALLET_ENDPOINT = "monedero.php";
    static final String PROMOTIONS_ENDPOINT = "promociones.php";
    static final String TICKETS_ENDPOINT = "tickets.php";
    static final String SERVICES_ENDPOINT = "servicios.php";
    static final String PAYMENTS_ENDPOINT = "tarjetas.php";
    static final String CHARGES_ENDPOINT = "pagos.php";
    static final String DEVICES_ENDPOINT = "dispositivos.php";

    /** Wallet movements list key of monedero.php?servicio=MOVIMIENTOS. */
    static final String MOVEMENTS_KEY = "movimientos";
    /**
     * Sent as servicio=MOVIMIENTOS so the wallet endpoint returns movements instead of the balance
     * it gives with no parameter.
     */
    static final String SERVICE_PARAM = "servicio";
    static final String MOVEMENTS_SERVICE = "MOVIMIENTOS";

    /**
     * Logs in; on 200 AppState holds the user with its token and saved payments. Returns the HTTP
     * code (402 for wrong credentials).
     */
    public static int authenticate(String email, String password, String lang) {
        return ApiClient.login(email, password, lang);
    }

    /**
     * Creates an account. The request is signed with the new account's email and password. A
     * refusal with a reason leaves the server's text in getData().
     */
    public static ApiResponse register(User request, String lang) {
        // The role is written onto the caller's object, so a User reused for another request keeps
        // ROLE_1 until that method sets its own.
        request.role = User.UserRole.ROLE_1;
        return ApiClient.postSignedJson(USERS_ENDPOINT, request.toJson(), true, request.email, request.password, lang);
    }

    /**
     * Asks the server to mail the user a new password (the request's password is the marker
     * "rememberPassword"). 205 means the server refused it.
     */
    public static ApiResponse signUp(User user) {
        user.role = User.UserRole.ROLE_2;
        // Unlike register, no language is sent with this request.
        return ApiClient.postSignedJson(USERS_ENDPOINT, user.toJson(), true, user.email, user.password, null);
    }

    /**
     * Changes the logged-in user's password: the request holds the new password and the current
     * one (both MD5), and is signed with the current one. On success the new password is stored
     * as the saved credential, so the next login uses it.
     */
    public static ApiResponse updateUser(User request, Activity activity) {
        request.role = User.UserRole.ROLE_3;
        // Without an email, the logged-in user's is used, which requires AppState.user to be set.
        if (request.email == null) {
            request.email = AppState.getInstance().user.email;
        }
        ApiResponse response = ApiClient.postSignedJson(USERS_ENDPOINT, request.toJson(), true, request.email, request.oldPassword, null);
        // The new password is saved only after success, so a refused change leaves the saved
        // credential on the old one.
        if (response.isSuccess()) {
            SessionPrefs.savePassword(activity, request.password);
        }
        return response;
    }

    /**
     * Saves the user's profile. The server answers with the stored account, which replaces the
     * user in AppState (its token and payments included) and is left in getData().
     */
    public static ApiResponse changeUser(User data) {
        data.role = User.UserRole.ROLE_4;
        // Unlike the other user requests, this one is not signed; the session token authorises it.
        ApiResponse response = ApiClient.postJson(USERS_ENDPOINT, token(), data.toJson());
        // A success with no JSON body leaves AppState.user untouched and getData() unset.
        if (response.isSuccess() && response.getJsonObject() != null) {
            User updated = new User();
            updated.parseJson(response.getJsonObject());
            AppState.getInstance().user = updated;
            response.setData(updated);
        }
        return response;
    }

    /**
     * Tells the server the push token of this device (AppState.deviceToken) for the logged-in
     * user. Callers are on the main thread, so the request runs on its own thread; its result is
     * not needed.
     */
    public static void registerDevice() {
        final AppState state = AppState.getInstance();
        // Without a logged-in user or a push token, nothing is sent and nothing is queued for
        // later.
        if (state.user == null || state.deviceToken == null) {
            return;
        }
        // Token and params are captured before the thread starts, so a later change of
        // AppState.user does not alter this request.
        final String token = state.user.token;
        final ArrayList<QueryParam> params = new ArrayList<>();
        params.add(new QueryParam("Device", encode(state.deviceToken)));
        params.add(new QueryParam("Type", "1"));
        // The thread's response and any failure are ignored; the caller returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient.postWithParams(DEVICES_ENDPOINT, token, params);
            }
        }).start();
    }

    /**
     * The wallet balance, 0 when it cannot be read.
     */
    public static float getBalance() {
        ApiResponse response = ApiClient.getJsonResponse(WALLET_ENDPOINT, token(), null, false);
        if (response.isSuccess() && response.getJsonObject() != null) {
            // optDouble gives 0 when the amount key is missing or not a number; a value like 12.5
            // is narrowed to 12.5f.
            return (float) response.getJsonObject().optDouble(Service.WALLET_AMOUNT_KEY, 0);
        }
        return 0f;
    }

    /**
     * The wallet movements, newest first, as the server sends them (fecha_alta, promotionText,
     * importe_total); empty when they cannot be read.
     */
    public static JSONArray getWalletMovements() {
        ArrayList<QueryParam> params = new ArrayList<>();
        params.add(new QueryParam(SERVICE_PARAM, MOVEMENTS_SERVICE));
        ApiResponse response = ApiClient.getJsonResponse(WALLET_ENDPOINT, token(), params, false);
        if (response.isSuccess() && response.getJsonObject() != null) {
            // A reply without the movements array also gives an empty array, so callers cannot
            // tell it apart from a failed request.
            JSONArray movements = response.getJsonObject().optJSONArray(MOVEMENTS_KEY);
            if (movements != null) {
                return movements;
            }
        }
        return new JSONArray();
    }

    /**
     * The promotions of a center ("0": those of no center); getData() is an ArrayList of
     * Promotion.
     */
    public static ApiResponse loadPromotions(String centerId) {
        ArrayList<QueryParam> params = new ArrayList<>();
        params.add(new QueryParam(Center.CENTER_ID_KEY, encode(centerId)));
        ApiResponse response = ApiClient.getJsonResponse(PROMOTIONS_ENDPOINT, token(), params, false);
        // getData() is set only on success; a reply without the promotions array gives an empty
        // list.
        if (response.isSuccess()) {
            response.setData(parsePromotions(response.getJsonObject()));
        }
        return response;
    }

    /**
     * Looks a promotion code up; getData() is the Promotion, or null when no promotion has that
     * code.
     */
    public static ApiResponse loadPromotion(String code) {
        ArrayList<QueryParam> params = new ArrayList<>();
        params.add(new QueryParam(Service.PROMOTION_CODE_KEY, encode(code)));
        ApiResponse response = ApiClient.getJsonResponse(PROMOTIONS_ENDPOINT, token(), params, false);
        if (response.isSuccess()) {
            ArrayList<Promotion> promotions = parsePromotions(response.getJsonObject());
            // When the server returns several promotions, only the first is kept.
            response.setData(promotions.isEmpty() ? null : promotions.get(0));
        }
        return response;
    }

    /**
     * The user's ticket history; getData() is an ArrayList of Service.
     */
    public static ApiResponse loadTicketList() {
        ApiResponse response = ApiClient.getJsonResponse(TICKETS_ENDPOINT, token(), null, false);
        if (response.isSuccess()) {
            response.setData(parseServices(response.getJsonObject(), TicketKeys.TICKETS_KEY));
        }
        return response;
    }

    /**
     * The service of a center that a scanned code (its QR id or service id) names; getData() is
     * the Service. A code the center does not have gives 404.
     */
    public static ApiResponse loadTicketDetail(String qrCode, String centreId) {
        ArrayList<QueryParam> params = new ArrayList<>();
        params.add(new QueryParam(Center.CENTER_ID_KEY, encode(centreId)));
        params.add(new QueryParam(Service.QR_ID_KEY, encode(qrCode)));
        ApiResponse response = ApiClient.getJsonResponse(SERVICES_ENDPOINT, token(), params, false);
        if (response.isSuccess()) {
            ArrayList<Service> services = parseServices(response.getJsonObject(), Service.SERVICES_KEY);
            if (services.isEmpty()) {
                // A 200 with no service is replaced by a new 404 response, and the server's JSON
                // is dropped.
                return new ApiResponse(HttpURLConnection.HTTP_NOT_FOUND);
            }
            response.setData(services.get(0));
        }
        return response;
    }

    /**
     * Sends an order. preview true registers it ahead of a bank payment (operation 0, the charge
     * reference in paymentMovementId); false buys it (operation 1) with the saved card idCard, the
     * wallet or a finished bank payment. cardToken is the user's password, which authorises the
     * purchase. A refused ticket comes back as 202 with the server's id_ticket code in
     * getJsonObject().
     */
    public static ApiResponse sendTicket(Service order, String cardToken, boolean preview) {
        // The order is changed in place, so its operation type and security code stay set after
        // the call.
        order.operationType = preview ? Service.OperationType.TYPE_0 : Service.OperationType.TYPE_1;
        order.securityCode = cardToken;
        return ApiClient.postJson(TICKETS_ENDPOINT, token(), order.toJson());
    }

    /**
     * Creates a charge for the bank page. getData() is the same Charge with the server's payment
     * id and its reference (the payment movement the bank page and the ticket use).
     */
    public static ApiResponse createPayment(Charge charge) {
        ApiResponse response = ApiClient.postJson(CHARGES_ENDPOINT, token(), charge.toJson());
        if (response.isSuccess() && response.getJsonObject() != null) {
            // Missing keys give optInt's 0 and optString's ""; the Charge the caller passed is the
            // object filled in.
            charge.paymentId = response.getJsonObject().optInt(Charge.PAYMENT_ID_KEY);
            charge.reference = response.getJsonObject().optString(Service.PAYMENT_MOVEMENT_ID_KEY);
            response.setData(charge);
        }
        return response;
    }

    /**
     * Reloads the user's saved payments. A new list replaces user.payments (screens keep the old
     * one to find the card just added); getData() is that list.
     */
    public static ApiResponse loadPayments() {
        ApiResponse response = ApiClient.getJsonResponse(PAYMENTS_ENDPOINT, token(), null, false);
        if (response.isSuccess()) {
            ArrayList<Payment> payments = new ArrayList<>();
            // A reply without the payments array yields an empty list, which still replaces the
            // saved cards.
            JSONArray array = response.getJsonObject() != null ? response.getJsonObject().optJSONArray(Payment.PAYMENT_KEY) : null;
            for (int i = 0; array != null && i < array.length(); i++) {
                Payment payment = new Payment();
                payment.parseJson(array.optJSONObject(i));
                payments.add(payment);
            }
            // A new list object is assigned rather than the old one cleared, so a screen holding
            // the previous list still sees the cards as they were.
            AppState.getInstance().user.payments = payments;
            response.setData(payments);
        }
        return response;
    }

    /**
     * Saves a card's alias (operation 2).
     */
    public static ApiResponse updatePayment(Payment card) {
        card.operationType = Payment.PaymentType.TYPE_2;
        return ApiClient.postJson(PAYMENTS_ENDPOINT, token(), card.toJson());
    }

    /**
     * Deletes a saved card (operation 3); on success it leaves user.payments too.
     */
    public static ApiResponse deletePayment(Payment card) {
        card.operationType = Payment.PaymentType.TYPE_3;
        ApiResponse response = ApiClient.postJson(PAYMENTS_ENDPOINT, token(), card.toJson());
        if (response.isSuccess()) {
            User user = AppState.getInstance().user;
            // A filtered copy replaces the list: every entry with an equal paymentId is removed,
            // and any list a screen still holds stays unchanged.
            ArrayList payments = new ArrayList();
            for (Object item : user.payments) {
                if (!((Payment) item).paymentId.equals(card.paymentId)) {
                    payments.add(item);
                }
            }
            user.payments = payments;
        }
        return response;
    }

    /**
     * Read on every call, so each request uses the token of the user currently in AppState; a
     * logged-in user is required.
     */
    static String token() {
        return AppState.getInstance().user.token;
    }

    static String encode(String value) {
        // Form encoding turns a space into + and é into %C3%A9, and String.valueOf turns null into
        // the text null first. UTF-8 is always available in Java, so the fallback that returns the
        // raw value is not reached.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * A null reply or a missing promotions key gives an empty list.
     */
    static ArrayList<Promotion> parsePromotions(JSONObject json) {
        ArrayList<Promotion> promotions = new ArrayList<>();
        JSONArray array = json != null ? json.optJSONArray(Promotion.PROMOTIONS_KEY) : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            Promotion promotion = new Promotion();
            promotion.parseJson(array.optJSONObject(i));
            promotions.add(promotion);
        }
        return promotions;
    }

    /**
     * key chooses the array: Service.SERVICES_KEY for a center's services, TicketKeys.TICKETS_KEY
     * for the ticket history. A null JSON or a missing key gives an empty list.
     */
    static ArrayList<Service> parseServices(JSONObject json, String key) {
        ArrayList<Service> services = new ArrayList<>();
        JSONArray array = json != null ? json.optJSONArray(key) : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            Service service = new Service();
            service.parseJson(array.optJSONObject(i));
            services.add(service);
        }
        return services;
    }
}
