package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the booking server behind https://api.service.example/ (the app's API), which can't
 * be had here. A small HTTPS server on 127.0.0.1 with a self-signed certificate
 * (stubs/server-data/stubserver/stub-keystore.p12) that answers the requests of app.api.ApiClient,
 * app.net.ServerApi and app.net.CenterApi, with users, session tokens, centers, services,
 * promotions, saved cards, wallet movements and tickets kept in memory and seeded from
 * stubs/server-data/stubserver/seed.json.
 *
 * <p>Use from a test:
 * <pre>
 *   StubBookingServer server = StubBookingServer.start();   // seeded, on a free port
 *   server.pointAppHere();   // trust its certificate, set fenvirio.api.base to its address
 *   ...
 *   server.stop();
 * </pre>
 *
 * <p>Endpoints, under {@link #baseUrl()} (paths are read with repeated and trailing slashes dropped,
 * so "api//x.php" and "api/x.php/" are x.php; the app's GET requests arrive as POST because it
 * opens an output stream):
 * <ul>
 * <li>login.php ?user&amp;date&amp;hash: hash must be md5(md5(user;AUTH_SALT_PLACEHOLDER;date);md5(password));
 *     200 {general:[user with a new token], fpago:[cards]}, else 402.</li>
 * <li>centros.php ?token: {centros:[...]}; with servicio=HORA: {hora:"HH:mm:ss", fecha}, the hour
 *     the real UTC clock, or the hour a test set with {@link #setServerTime(String)}.</li>
 * <li>servicios.php ?token&amp;id_centro[&amp;id_qr]: {servicios:[...]}; with id_qr only the service
 *     whose QR id or service id it is, 404 when none.</li>
 * <li>promociones.php ?token&amp;id_centro: {promociones:[the center's and the general ones]};
 *     ?promotionCode: {promociones:[that one]} or an empty list.</li>
 * <li>monedero.php ?token: {importe_monedero}; with servicio=MOVIMIENTOS: {movimientos:[newest first]}.</li>
 * <li>tickets.php ?token, no body: {tickets:[history, newest first]}; JSON body (Service.toJson):
 *     operationType 0 checks and registers an order ahead of a bank payment, 1 buys it. 200
 *     {id_ticket}; refused: 202 {id_ticket: code, errorTxt} with code -3 wrong password, -6
 *     service not available, -7 promotion not valid, -8 wallet balance too low, -10 no valid way
 *     to pay (or a bank payment, id_pago_mov_app, that the bank has not completed).</li>
 * <li>pagos.php ?token, JSON body (Charge.toJson): a pending charge; 200 {id_pago, id_pago_mov_app}.
 *     The bank is outside: a test calls {@link #completeBankPayment(String)} for the bank's OK.</li>
 * <li>tarjetas.php ?token, no body: {fpago:[cards]}; JSON body (Payment.toJson): operationType 2
 *     renames the card (alias), 3 deletes it; 404 for a card the user does not have.</li>
 * <li>usuarios.php, JSON body (User.toJson), told apart by operationType (User.role):
 *     1 sign-up, 2 forgotten password, 3 password change (all three signed: ?date&amp;hash, hash =
 *     md5(md5(email;AUTH_SALT_PLACEHOLDER;date);X) with X the body's password for 1 and 2 and the
 *     stored one for 3), 4 profile change (?token; answers like login.php). 205 = an email that is
 *     taken (1, 4) or unknown (2); 202 {errorTxt} = refused with a reason; 401 bad signature; 402
 *     wrong current password (3).</li>
 * <li>dispositivos.php ?token&amp;Device&amp;Type: stores the push token.</li>
 * <li>img/NAME.png: a small generated PNG (logos, photos, promotion images).</li>
 * </ul>
 * A request with an unknown token gets 401.
 */
public class StubBookingServer {

    public static final String SEED_RESOURCE = "/stubserver/seed.json";
    public static final String KEYSTORE_RESOURCE = "/stubserver/stub-keystore.p12";
    public static final String KEYSTORE_PASSWORD = "stubpass";
    /** The system property ApiClient reads its base address from. */
    public static final String API_BASE_PROPERTY = "fenvirio.api.base";
    static final String SALT = "AUTH_SALT_PLACEHOLDER";

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** One account with everything the server keeps for it. */
    public static class Account {
        public JSONObject profile;        // the user object as login.php sends it, without token
        public String password;           // MD5 of the password, as the app sends it
        public double wallet;
        public final List<JSONObject> cards = new ArrayList<>();
        public final List<JSONObject> movements = new ArrayList<>();   // oldest first
        public final List<JSONObject> tickets = new ArrayList<>();     // oldest first
        public final List<String> devices = new ArrayList<>();

        public String email() {
            return profile.optString("email");
        }
    }

    /** A charge created through pagos.php, waiting for the bank. */
    public static class PendingCharge {
        public String reference;
        public int paymentId;
        public int type;
        public double amount;
        public Account account;
        public boolean paid;
        public JSONObject order;   // the order registered with operationType 0, if any
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case email
    private final Map<String, Account> sessions = new HashMap<>();         // by token
    private final List<JSONObject> centers = new ArrayList<>();
    private final List<JSONObject> services = new ArrayList<>();
    private final List<JSONObject> promotions = new ArrayList<>();
    private final Map<String, Double> welcomeCodes = new HashMap<>();
    private final Map<String, PendingCharge> charges = new LinkedHashMap<>();
    private final List<String> passwordReminders = new ArrayList<>();
    private String fixedHour;
    private int nextId = 1000;

    private HttpsServer server;
    private ExecutorService executor;

    // ---------------------------------------------------------------- start, stop, trust

    /** Starts a server seeded from seed.json on 127.0.0.1 and a free port. */
    public static StubBookingServer start() throws Exception {
        StubBookingServer stub = new StubBookingServer();
        stub.seed(readResource(SEED_RESOURCE));
        stub.listen();
        return stub;
    }

    private void listen() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-booking-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The address the app must use, e.g. https://localhost:41234/api/ (the certificate is for
     * localhost). The api/ part is there because the app asks for base + "/" + x.php: a request for
     * //x.php would be read as a host name with no path, which the JDK server answers 404 itself.
     */
    public String baseUrl() {
        return "https://localhost:" + port() + "/api/";
    }

    /** Makes HTTPS clients in this JVM trust the stub's certificate and points the app at it. */
    public StubBookingServer pointAppHere() throws Exception {
        trustStubCertificate();
        System.setProperty(API_BASE_PROPERTY, baseUrl());
        return this;
    }

    /**
     * Makes every HttpsURLConnection opened from now on trust the stub's self-signed certificate
     * (and only it).
     */
    public static void trustStubCertificate() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(loadKeyStore());
        SSLContext context = tlsContext();
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static SSLContext serverContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(loadKeyStore(), KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = tlsContext();
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The JDK's own TLS (Robolectric puts Conscrypt first among the providers). */
    private static SSLContext tlsContext() throws Exception {
        return SSLContext.getInstance("TLS", "SunJSSE");
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubBookingServer.class.getResourceAsStream(KEYSTORE_RESOURCE)) {
            if (in == null) {
                throw new IOException("missing test resource " + KEYSTORE_RESOURCE);
            }
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        return store;
    }

    private static String readResource(String name) throws IOException {
        try (InputStream in = StubBookingServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing test resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- seed

    synchronized void seed(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = new JSONObject(users.getJSONObject(i).toString());
            Account account = new Account();
            account.password = md5(user.getString("clave"));
            account.wallet = user.optDouble("monedero", 0);
            addAll(account.cards, user.optJSONArray("tarjetas"));
            addAll(account.movements, user.optJSONArray("movimientos"));
            addAll(account.tickets, user.optJSONArray("tickets"));
            for (String key : new String[] {"clave", "monedero", "tarjetas", "movimientos", "tickets"}) {
                user.remove(key);
            }
            account.profile = user;
            accounts.put(account.email().toLowerCase(), account);
            nextId = Math.max(nextId, user.optInt("id") + 1);
        }
        addAll(centers, data.optJSONArray("centers"));
        addAll(services, data.optJSONArray("services"));
        addAll(promotions, data.optJSONArray("promotions"));
        JSONObject codes = data.optJSONObject("welcomeCodes");
        if (codes != null) {
            for (Iterator<String> it = codes.keys(); it.hasNext(); ) {
                String code = it.next();
                welcomeCodes.put(code.toUpperCase(), codes.optDouble(code));
            }
        }
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new JSONObject(array.getJSONObject(i).toString()));
        }
    }

    // ---------------------------------------------------------------- what tests can look at or set

    public synchronized Account account(String email) {
        return accounts.get(email.toLowerCase());
    }

    public synchronized double walletBalance(String email) {
        return account(email).wallet;
    }

    /** Emails for which a password reminder was asked (usuarios.php, operationType 2). */
    public synchronized List<String> passwordReminders() {
        return new ArrayList<>(passwordReminders);
    }

    public synchronized List<PendingCharge> charges() {
        return new ArrayList<>(charges.values());
    }

    /**
     * Fixes the hour centros.php?servicio=HORA reports, "HH:mm:ss" in UTC; null (the start) is the
     * real UTC clock.
     */
    public synchronized void setServerTime(String hour) {
        fixedHour = hour;
    }

    /** Publishes one more promotion (keys as in seed.json), as the booking staff would. */
    public synchronized void addPromotion(JSONObject promotion) {
        promotions.add(promotion);
    }

    /**
     * The bank's OK for a charge (what the bank page reports as pagobancook): the charge is paid;
     * one of type 1 (add a card) saves a new card for its user. Returns that card, or null.
     */
    public synchronized JSONObject completeBankPayment(String reference) throws JSONException {
        PendingCharge charge = charges.get(reference);
        if (charge == null) {
            throw new IllegalArgumentException("no charge " + reference);
        }
        charge.paid = true;
        if (charge.type != 1) {
            return null;
        }
        int id = nextId++;
        String last4 = String.format("%04d", id % 10000);
        JSONObject card = new JSONObject();
        card.put("id_pago", String.valueOf(id));
        card.put("fecha_alta", now());
        card.put("ref_tarjeta", "************" + last4);
        card.put("alias", "");
        card.put("caducidadtarjeta", "12/" + (LocalDate.now().getYear() % 100 + 4));
        charge.account.cards.add(card);
        return card;
    }

    // ---------------------------------------------------------------- HTTP

    /** One parsed request. */
    static class Request {
        String endpoint;
        Map<String, String> query = new HashMap<>();
        String body;

        JSONObject json() throws JSONException {
            return new JSONObject(body);
        }

        boolean hasBody() {
            return body != null && !body.trim().isEmpty();
        }
    }

    /** One reply. */
    static class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply empty(int status) {
            return new Reply(status, null, null);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
            request.endpoint = path.replaceAll("^/(api/)?|/$", "");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    request.query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.empty(500);
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        if (reply.body == null || reply.status == 204 || reply.status == 304) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    synchronized Reply handle(Request request) throws Exception {
        String endpoint = request.endpoint;
        if (endpoint.startsWith("img/") && endpoint.endsWith(".png")) {
            return new Reply(200, png(endpoint), "image/png");
        }
        switch (endpoint) {
            case "login.php":
                return login(request);
            case "usuarios.php":
                return users(request);
        }
        Account account = sessions.get(request.query.get("token"));
        if (account == null) {
            return Reply.empty(401);
        }
        switch (endpoint) {
            case "centros.php":
                return centers(request);
            case "servicios.php":
                return services(request);
            case "promociones.php":
                return promotions(request);
            case "monedero.php":
                return wallet(request, account);
            case "tickets.php":
                return request.hasBody() ? order(request, account) : history(account);
            case "pagos.php":
                return charge(request, account);
            case "tarjetas.php":
                return cards(request, account);
            case "dispositivos.php":
                account.devices.add(request.query.get("Device"));
                return Reply.empty(200);
            default:
                return Reply.empty(404);
        }
    }

    // ---------------------------------------------------------------- login and users

    private Reply login(Request request) throws JSONException {
        String user = request.query.getOrDefault("user", "");
        Account account = accounts.get(user.toLowerCase());
        if (account == null || !signed(request, user, account.password)) {
            return Reply.empty(402);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, account);
        return Reply.json(200, accountReply(account, token));
    }

    /** True when ?hash is md5(md5(user;SALT;date);secret) for the request's ?date. */
    private static boolean signed(Request request, String user, String secret) {
        String date = request.query.get("date");
        String hash = request.query.get("hash");
        return date != null && hash != null && hash.equals(md5(md5(user + ";" + SALT + ";" + date) + ";" + secret));
    }

    private JSONObject accountReply(Account account, String token) throws JSONException {
        JSONObject user = new JSONObject(account.profile.toString());
        user.put("token", token);
        JSONObject reply = new JSONObject();
        reply.put("general", new JSONArray().put(user));
        reply.put("fpago", array(account.cards));
        return reply;
    }

    private Reply users(Request request) throws Exception {
        JSONObject body = request.json();
        String email = body.optString("email");
        int operation = body.optInt("operationType");
        Account account = accounts.get(email.toLowerCase());
        switch (operation) {
            case 1: {   // sign-up
                String password = body.optString("password");
                if (!signed(request, email, password)) {
                    return Reply.empty(401);
                }
                if (account != null) {
                    return Reply.empty(205);
                }
                if (!email.contains("@") || password.isEmpty()) {
                    return refused("Faltan el email o la contraseña");
                }
                String welcomeCode = value(body, "codigo_bienvenida");
                if (!welcomeCode.isEmpty() && !welcomeCodes.containsKey(welcomeCode.toUpperCase())) {
                    return refused("El código de bienvenida no es válido");
                }
                account = new Account();
                account.password = password;
                account.profile = new JSONObject();
                account.profile.put("id", String.valueOf(nextId++));
                account.profile.put("email", email);
                account.profile.put("fecha_alta", now());
                applyProfile(account, body, false);
                String device = value(body, "Device");
                if (!device.isEmpty()) {
                    account.devices.add(device);
                }
                if (!welcomeCode.isEmpty()) {
                    double gift = welcomeCodes.get(welcomeCode.toUpperCase());
                    moveWallet(account, gift, "Código de bienvenida " + welcomeCode.toUpperCase());
                }
                accounts.put(email.toLowerCase(), account);
                return Reply.empty(200);
            }
            case 2: {   // forgotten password: the app sends the marker "rememberPassword"
                if (!signed(request, email, body.optString("password"))) {
                    return Reply.empty(401);
                }
                if (account == null) {
                    return Reply.empty(205);
                }
                passwordReminders.add(account.email());
                return Reply.empty(200);
            }
            case 3: {   // password change, signed with the current password
                if (account == null || !signed(request, email, account.password)) {
                    return Reply.empty(402);
                }
                if (!body.optString("oldPassword").equals(account.password)) {
                    return Reply.empty(402);
                }
                String password = body.optString("password");
                if (password.isEmpty()) {
                    return refused("Falta la contraseña nueva");
                }
                account.password = password;
                return Reply.empty(200);
            }
            case 4: {   // profile change of the session's user
                Account self = sessions.get(request.query.get("token"));
                if (self == null) {
                    return Reply.empty(401);
                }
                if (!email.isEmpty() && !email.equalsIgnoreCase(self.email())) {
                    if (account != null) {
                        return Reply.empty(205);
                    }
                    accounts.remove(self.email().toLowerCase());
                    self.profile.put("email", email);
                    accounts.put(email.toLowerCase(), self);
                }
                applyProfile(self, body, true);
                return Reply.json(200, accountReply(self, request.query.get("token")));
            }
            default:
                return refused("Operación desconocida");
        }
    }

    /**
     * Copies the profile fields of a User.toJson body. An empty name or phone keeps the stored
     * value; the optional fields it leaves out when empty are cleared on a profile change.
     */
    private void applyProfile(Account account, JSONObject body, boolean clearMissing) throws JSONException {
        for (String key : new String[] {"nombre", "telefono"}) {
            String value = value(body, key);
            if (!value.isEmpty() || !account.profile.has(key)) {
                account.profile.put(key, value);
            }
        }
        for (String key : new String[] {"razon_social", "nif", "direccion", "codigopostal", "poblacion", "provincia"}) {
            if (body.has(key) || clearMissing || !account.profile.has(key)) {
                account.profile.put(key, value(body, key));
            }
        }
        account.profile.put("factura", "1".equals(body.optString("factura")) ? "1" : "0");
        if (body.has("fecha_nacimiento")) {
            account.profile.put("fecha_nacimiento", isoDate(value(body, "fecha_nacimiento")));
        } else if (!account.profile.has("fecha_nacimiento")) {
            account.profile.put("fecha_nacimiento", "");
        }
    }

    /** "19850412" (User.toJson) or "12-04-1985" (a date shown as read) to "1985-04-12". */
    static String isoDate(String date) {
        if (date.matches("\\d{8}")) {
            return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
        }
        String[] parts = date.split("[-/]");
        if (parts.length == 3 && parts[2].length() == 4) {
            return parts[2] + "-" + pad(parts[1]) + "-" + pad(parts[0]);
        }
        return date;
    }

    private static String pad(String part) {
        return part.length() < 2 ? "0" + part : part;
    }

    /** A body value, trimmed. */
    private static String value(JSONObject body, String key) {
        return body.optString(key).trim();
    }

    private static Reply refused(String text) throws JSONException {
        return Reply.json(202, new JSONObject().put("errorTxt", text));
    }

    // ---------------------------------------------------------------- centers, services, promotions

    private Reply centers(Request request) throws JSONException {
        if ("HORA".equalsIgnoreCase(request.query.get("servicio"))) {
            LocalDateTime utc = LocalDateTime.now(ZoneOffset.UTC);
            JSONObject reply = new JSONObject();
            reply.put("hora", fixedHour != null ? fixedHour : utc.format(HOUR));
            reply.put("fecha", utc.toLocalDate().toString());
            return Reply.json(200, reply);
        }
        JSONArray list = new JSONArray();
        for (JSONObject center : centers) {
            list.put(withImages(center, "logo_app", "foto_centro"));
        }
        return Reply.json(200, new JSONObject().put("centros", list));
    }

    private Reply services(Request request) throws JSONException {
        String centerId = request.query.getOrDefault("id_centro", "");
        String code = request.query.get("id_qr");
        JSONArray list = new JSONArray();
        for (JSONObject service : services) {
            if (!service.optString("id_centro").equals(centerId)) {
                continue;
            }
            if (code != null && !code.equals(service.optString("id_qr")) && !code.equals(service.optString("id_centro_servicio"))) {
                continue;
            }
            list.put(withImages(service, "icono"));
        }
        if (code != null && list.length() == 0) {
            return Reply.json(404, new JSONObject().put("errorTxt", "Servicio no encontrado"));
        }
        return Reply.json(200, new JSONObject().put("servicios", list));
    }

    private Reply promotions(Request request) throws JSONException {
        String code = request.query.get("promotionCode");
        JSONArray list = new JSONArray();
        if (code != null) {
            JSONObject promotion = findPromotion(code);
            if (promotion != null) {
                list.put(publicPromotion(promotion));
            }
        } else {
            String centerId = request.query.getOrDefault("id_centro", "0");
            for (JSONObject promotion : promotions) {
                String promotionCenter = promotion.optString("id_centro");
                boolean general = promotionCenter.isEmpty() || promotionCenter.equals("0");
                if (!promotion.optBoolean("soloCodigo") && (general || promotionCenter.equals(centerId))) {
                    list.put(publicPromotion(promotion));
                }
            }
        }
        return Reply.json(200, new JSONObject().put("promociones", list));
    }

    /** By code (case-insensitive) or by id: the app sends a chosen promotion's id as its code. */
    private JSONObject findPromotion(String code) {
        for (JSONObject promotion : promotions) {
            if (promotion.optString("promotionCode").equalsIgnoreCase(code) || promotion.optString("id_promocion").equals(code)) {
                return promotion;
            }
        }
        return null;
    }

    private JSONObject publicPromotion(JSONObject promotion) throws JSONException {
        JSONObject copy = withImages(promotion, "urlImage");
        copy.remove("soloCodigo");
        return copy;
    }

    /** A copy whose img/ paths are full addresses on this server. */
    private JSONObject withImages(JSONObject item, String... keys) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        for (String key : keys) {
            String value = copy.optString(key);
            if (value.startsWith("img/")) {
                copy.put(key, baseUrl() + value);
            }
        }
        return copy;
    }

    // ---------------------------------------------------------------- wallet, tickets, charges, cards

    private Reply wallet(Request request, Account account) throws JSONException {
        if ("MOVIMIENTOS".equalsIgnoreCase(request.query.get("servicio"))) {
            List<JSONObject> newestFirst = new ArrayList<>(account.movements);
            Collections.reverse(newestFirst);
            return Reply.json(200, new JSONObject().put("movimientos", array(newestFirst)));
        }
        return Reply.json(200, new JSONObject().put("importe_monedero", round(account.wallet)));
    }

    private Reply history(Account account) throws JSONException {
        List<JSONObject> newestFirst = new ArrayList<>(account.tickets);
        Collections.reverse(newestFirst);
        return Reply.json(200, new JSONObject().put("tickets", array(newestFirst)));
    }

    /** tickets.php with an order: operationType 0 registers it for a bank payment, 1 buys it. */
    private Reply order(Request request, Account account) throws JSONException {
        JSONObject order = request.json();
        int operation = order.optInt("operationType");
        String securityCode = order.optString("securityCode");
        if (!securityCode.equals(account.password) && !md5(securityCode).equals(account.password)) {
            return ticketRefused(-3, "Contraseña incorrecta");
        }
        JSONObject service = null;
        for (JSONObject candidate : services) {
            if (candidate.optString("id_centro_servicio").equals(order.optString("id_centro_servicio"))
                    && candidate.optString("id_centro").equals(order.optString("id_centro"))) {
                service = candidate;
            }
        }
        if (service == null || service.optInt("estado") != 0) {
            return ticketRefused(-6, "Servicio no disponible");
        }
        String promotionCode = order.optString("promotionCode");
        if (!promotionCode.isEmpty() && !promotionCode.equals("0")) {
            JSONObject promotion = findPromotion(promotionCode);
            if (promotion == null || expired(promotion)) {
                return ticketRefused(-7, "Promoción no válida");
            }
        }
        double fromWallet = number(order, "importe_monedero");
        if (fromWallet > account.wallet + 0.001) {
            return ticketRefused(-8, "Saldo insuficiente");
        }
        double charged = number(order, "importe_cobrado");
        String movement = order.optString("id_pago_mov_app");
        String card = order.optString("idCard");
        boolean cardOk = false;
        for (JSONObject saved : account.cards) {
            cardOk |= saved.optString("id_pago").equals(card);
        }
        if (operation == 0) {
            PendingCharge charge = charges.get(movement);
            if (charge == null || charge.account != account) {
                return ticketRefused(-10, "Pago no encontrado");
            }
            charge.order = order;
            return Reply.json(200, new JSONObject().put("id_ticket", "0"));
        }
        if (charged > 0.001 && !cardOk && movement.isEmpty()) {
            return ticketRefused(-10, "No hay forma de pago válida");
        }
        PendingCharge bankPayment = charges.get(movement);
        if (!movement.isEmpty() && (bankPayment == null || bankPayment.account != account || !bankPayment.paid)) {
            return ticketRefused(-10, "El pago con el banco no se ha completado");
        }
        int cycles = order.optInt("ciclos");
        JSONObject ticket = new JSONObject();
        ticket.put("id_ticket", String.valueOf(nextId++));
        ticket.put("fecha_alta", now());
        ticket.put("id_centro", service.optString("id_centro"));
        ticket.put("id_centro_servicio", service.optString("id_centro_servicio"));
        ticket.put("maquina", service.optString("maquina"));
        ticket.put("descripcion", service.optString("descripcion"));
        ticket.put("desc_corta", service.optString("desc_corta"));
        ticket.put("tipo_servicio", service.optString("tipo_servicio"));
        ticket.put("ciclos", String.valueOf(cycles));
        ticket.put("duracion", service.optString("duracion"));
        ticket.put("estado", "0");
        for (String key : new String[] {"importe_total", "importe_cobrado", "importe_descuento", "importe_promocion", "importe_monedero"}) {
            ticket.put(key, String.format(java.util.Locale.US, "%.2f", number(order, key)));
        }
        ticket.put("promotionCode", promotionCode);
        ticket.put("idCard", cardOk ? card : "");
        ticket.put("id_pago_mov_app", movement);
        account.tickets.add(ticket);
        if (fromWallet > 0) {
            moveWallet(account, -fromWallet, service.optString("descripcion"));
        }
        return Reply.json(200, new JSONObject().put("id_ticket", ticket.getString("id_ticket")));
    }

    private static Reply ticketRefused(int code, String text) throws JSONException {
        return Reply.json(202, new JSONObject().put("id_ticket", String.valueOf(code)).put("errorTxt", text));
    }

    private static boolean expired(JSONObject promotion) {
        String expiry = promotion.optString("fechacaducidad");
        return expiry.length() >= 10 && LocalDate.parse(expiry.substring(0, 10)).isBefore(LocalDate.now(ZoneOffset.UTC));
    }

    private void moveWallet(Account account, double amount, String text) throws JSONException {
        account.wallet = round(account.wallet + amount);
        JSONObject movement = new JSONObject();
        movement.put("fecha_alta", now());
        movement.put("promotionText", text);
        movement.put("importe_total", String.format(java.util.Locale.US, "%.2f", amount));
        account.movements.add(movement);
    }

    private Reply charge(Request request, Account account) throws JSONException {
        JSONObject body = request.json();
        PendingCharge charge = new PendingCharge();
        charge.paymentId = nextId++;
        charge.reference = "MOV" + charge.paymentId;
        charge.type = body.optInt("tipo");
        charge.amount = number(body, "importe");
        charge.account = account;
        charges.put(charge.reference, charge);
        JSONObject reply = new JSONObject();
        reply.put("id_pago", charge.paymentId);
        reply.put("id_pago_mov_app", charge.reference);
        return Reply.json(200, reply);
    }

    private Reply cards(Request request, Account account) throws JSONException {
        if (request.hasBody()) {
            JSONObject body = request.json();
            JSONObject card = null;
            for (JSONObject saved : account.cards) {
                if (saved.optString("id_pago").equals(body.optString("id_pago"))) {
                    card = saved;
                }
            }
            if (card == null) {
                return Reply.json(404, new JSONObject().put("errorTxt", "Tarjeta no encontrada"));
            }
            int operation = body.optInt("operationType");
            if (operation == 2) {
                card.put("alias", value(body, "alias"));
            } else if (operation == 3) {
                account.cards.remove(card);
            } else {
                return refused("Operación desconocida");
            }
        }
        return Reply.json(200, new JSONObject().put("fpago", array(account.cards)));
    }

    // ---------------------------------------------------------------- helpers

    private static JSONArray array(List<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return array;
    }

    private static double number(JSONObject json, String key) {
        try {
            return Double.parseDouble(json.optString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 48x48 PNG: a square in a colour taken from the name, with a white frame. */
    static byte[] png(String name) throws IOException {
        int size = 48;
        int rgb = name.hashCode() & 0xffffff | 0x404040;
        byte[] raw = new byte[size * (1 + size * 3)];
        int i = 0;
        for (int y = 0; y < size; y++) {
            raw[i++] = 0;   // filter: none
            for (int x = 0; x < size; x++) {
                boolean frame = x < 3 || y < 3 || x >= size - 3 || y >= size - 3;
                int colour = frame ? 0xffffff : rgb;
                raw[i++] = (byte) (colour >> 16);
                raw[i++] = (byte) (colour >> 8);
                raw[i++] = (byte) colour;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, size);
        writeInt(header, size);
        header.write(new byte[] {8, 2, 0, 0, 0});   // 8 bits, RGB, deflate, no filter, no interlace
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
