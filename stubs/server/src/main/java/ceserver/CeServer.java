/*
 * Stand-in for the CE's REST server, which cannot be had here. It serves every path the app's
 * models call, with the JSON their parsers read, keeps its state in memory for the run, and is
 * seeded from data.json beside it. Card charges (payments/stripe/pay) go to no gateway: they are
 * answered unpaid. Run it alone with: mvn -q -f stubs/server/pom.xml compile exec:java
 */
package ceserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers HTTP requests from the Android app with JSON, HTML or PNG replies built from the seeded
 * data and the orders and messages made during the run. handle takes paths under ROOT, splits them
 * into segments and runs route while holding the server's lock, so requests on the four pool
 * threads change the shared state one at a time. Helpers end a request early by throwing a Reply,
 * which handle sends as it is; JSON and number parse errors become 400 and other exceptions become
 * 500. route serves the login, signup, activation and public pages first. Other paths need a
 * User-Id header, the Basic key of that user's instance and an activated account.
 */
public class CeServer {
    /** Every path lives under this root; the app's api_root_url setting points at it. */
    public static final String ROOT = "/v1/";

    public final HttpServer http;
    /** The seeded data, changed in place by the requests (users, opt-ins, app-check rule...). */
    public final JSONObject data;
    public final List<JSONObject> orders = new ArrayList<>();
    public final List<JSONObject> messages = new ArrayList<>();
    /** "METHOD path" of every request served, in order. */
    public final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<>());
    private int nextOrderId = 1;
    private int nextHistoryId = 1;
    private final SecureRandom random = new SecureRandom();

    public CeServer(int port, File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        log("CE stand-in server on http://localhost:" + port() + ROOT + " (data: " + dataFile + ")");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "data.json");
        if (!data.exists()) {
            data = new File("stubs/server/data.json");
        }
        new CeServer(port, data);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    private String baseUrl() {
        return "http://localhost:" + port() + ROOT;
    }

    private static void log(String text) {
        System.out.println("[ce-server] " + text);
    }

    // ---- HTTP plumbing --------------------------------------------------------------------------

    private static class Reply extends Exception {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int code, Object value) throws Exception {
        return new Reply(code, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object value) throws Exception {
        return json(200, value);
    }

    private static Reply html(String page) throws Exception {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply plain(int code, String message) {
        return new Reply(code, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) throws Exception {
        return json(code, new JSONObject().put("success", false).put("error", message));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(ROOT)) {
                throw error(404, "not found");
            }
            String[] s = path.substring(ROOT.length()).split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange, exchange.getRequestMethod() + " " + String.join("/", s), s, body);
            }
        } catch (Reply r) {
            reply = r;
        } catch (JSONException | NumberFormatException e) {
            reply = plain(400, "requête invalide : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = plain(500, e.toString());
        }
        calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.code);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex, String call, String[] s, String body) throws Exception {
        // ---- open paths: before login, and the pages and images the app loads without headers
        // (pages are those of the first instance) ----
        if (call.equals("POST users/login")) return login(ex, new JSONObject(body));
        if (call.equals("POST users/signup")) return signup(ex, new JSONObject(body));
        if (call.equals("POST users/activate")) return activate(ex, new JSONObject(body));
        if (call.equals("GET app/check")) return appCheck(ex);
        if (call.equals("GET ce/agreement") || call.equals("GET ce/about")) {
            return html(data.getJSONArray("instances").getJSONObject(0).getString(s[1] + "_html"));
        }
        if (call.matches("GET payments/form/\\d+")) return paymentForm(Integer.parseInt(s[2]));
        if (call.matches("GET vouchers/event/\\d+/user/\\d+/qrcode.png")) return voucher(Integer.parseInt(s[2]), Integer.parseInt(s[4]));
        if (call.matches("GET photos/[\\w.-]+")) return png(placeholder(s[1]));
        if (call.matches("GET documents/[\\w.-]+")) {
            return new Reply(200, "text/plain; charset=utf-8", ("Document " + s[1]).getBytes(StandardCharsets.UTF_8));
        }

        // ---- after login: the instance's key and the user's id in the headers ----
        JSONObject user = authenticated(ex);
        if (s[0].equals("users")) {
            if (Integer.parseInt(s[1]) != user.getInt("object_id")) return error(401, "utilisateur non autorisé");
            String rest = call.replaceFirst("^(\\w+) users/\\d+", "$1");
            if (rest.equals("GET/status")) return status(user);
            if (rest.equals("PUT")) return saveUser(user, new JSONObject(body));
            if (rest.equals("GET/optin/categories")) return optinCategories(user);
            if (rest.matches("(POST|DELETE)/optin/categories/\\d+")) return optin(user, Integer.parseInt(s[4]), rest.startsWith("POST"));
            if (rest.equals("POST/orders")) return createOrder(user, new JSONObject(body));
            if (rest.equals("GET/orders")) return userOrders(user);
            if (rest.matches("GET/last_order_with_event/\\d+")) return lastOrder(user, Integer.parseInt(s[3]));
        }
        if (call.equals("GET events/catalogue")) return ok(catalogue());
        if (call.matches("GET events/\\d+")) return ok(eventJson(event(Integer.parseInt(s[1]))));
        if (call.matches("GET (events|articles)/\\d+/documents")) return documents(s[0], Integer.parseInt(s[1]));
        if (call.equals("GET articles")) return articles();
        if (call.matches("GET articles/\\d+")) return ok(articleJson(find("articles", Integer.parseInt(s[1]), "article inconnu")));
        if (call.matches("GET orders/\\d+/history")) return ok(userOrder(user, Integer.parseInt(s[1])).getJSONArray("history"));
        if (call.equals("POST messages")) return message(user, new JSONObject(body));
        if (call.equals("POST payments/callback")) return paymentCallback(user, new JSONObject(body));
        if (call.equals("POST payments/stripe/make_ephemeral_key")) return ephemeralKey(user, new JSONObject(body));
        if (call.equals("POST payments/stripe/pay")) return stripePay(user, new JSONObject(body));
        return error(404, "chemin inconnu : " + call);
    }

    // ---- look-ups ---------------------------------------------------------------------------------

    private JSONObject find(String collection, int id, String missing) throws Exception {
        JSONArray array = data.getJSONArray(collection);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getInt("object_id") == id) return array.getJSONObject(i);
        }
        throw error(404, missing);
    }

    private JSONObject event(int id) throws Exception {
        return find("events", id, "événement inconnu");
    }

    private JSONObject instance(String name) throws Exception {
        JSONArray instances = data.getJSONArray("instances");
        for (int i = 0; i < instances.length(); i++) {
            if (instances.getJSONObject(i).getString("name").equals(name)) return instances.getJSONObject(i);
        }
        throw json(200, new JSONObject().put("success", false).put("error", "Instance inconnue : " + name).put("error_code", 3));
    }

    private JSONObject userByEmail(String email, String instance) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(email) && user.getString("instance").equals(instance)) return user;
        }
        return null;
    }

    /** Before login: the request's instance must exist and the key must be its key. */
    private JSONObject checkedInstance(HttpExchange ex, JSONObject request) throws Exception {
        JSONObject instance = instance(request.optString("instance"));
        if (!("Basic " + instance.getString("api_key")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            throw error(401, "clé d'API refusée");
        }
        return instance;
    }

    private JSONObject authenticated(HttpExchange ex) throws Exception {
        String userId = ex.getRequestHeaders().getFirst("User-Id");
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; userId != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (String.valueOf(user.getInt("object_id")).equals(userId)) {
                String key = "Basic " + instance(user.getString("instance")).getString("api_key");
                if (key.equals(ex.getRequestHeaders().getFirst("Authorization")) && user.getBoolean("activated")) {
                    return user;
                }
            }
        }
        throw error(401, "non authentifié");
    }

    private String absolute(String path) {
        return path.startsWith("http") ? path : baseUrl() + path;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- accounts -------------------------------------------------------------------------------

    private Reply login(HttpExchange ex, JSONObject request) throws Exception {
        JSONObject instance = checkedInstance(ex, request);
        JSONObject user = userByEmail(request.optString("email"), instance.getString("name"));
        if (user == null || !user.getString("password").equals(request.optString("password"))) {
            return ok(new JSONObject().put("success", false).put("error", "Email ou mot de passe incorrect").put("error_code", 1));
        }
        if (!user.getBoolean("activated")) {
            return ok(new JSONObject().put("success", false).put("error", "Compte non activé").put("error_code", 2));
        }
        JSONObject service = new JSONObject().put("api_url", baseUrl()).put("api_key", instance.getString("api_key"))
                .put("api_scheme", "http").put("api_host", "localhost").put("api_port", port())
                .put("api_endpoint", ROOT.replace("/", ""));
        JSONObject company = new JSONObject(instance.getJSONObject("company").toString());
        company.put("logo_url", absolute(company.getString("logo_url")));
        JSONObject config = new JSONObject().put("service", service).put("company", company)
                .put("payment", instance.getJSONObject("payment"));
        return ok(new JSONObject().put("success", true).put("config", config).put("user", userJson(user)));
    }

    private static JSONObject userJson(JSONObject user) throws Exception {
        return new JSONObject().put("object_id", user.getInt("object_id")).put("segment_id", user.getInt("segment_id"))
                .put("onesignal_id", user.getString("onesignal_id")).put("stripe_id", user.getString("stripe_id"));
    }

    private Reply signup(HttpExchange ex, JSONObject request) throws Exception {
        JSONObject instance = checkedInstance(ex, request);
        String email = request.optString("email").trim();
        List<String> missing = new ArrayList<>();
        for (String field : new String[]{"firstname", "lastname", "email", "password"}) {
            if (request.optString(field).trim().isEmpty()) missing.add(field);
        }
        if (!missing.isEmpty()) return ok(new JSONObject().put("success", false).put("error", "Champs manquants : " + String.join(", ", missing)));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return ok(new JSONObject().put("success", false).put("error", "Email invalide"));
        if (userByEmail(email, instance.getString("name")) != null) {
            return ok(new JSONObject().put("success", false).put("error", "Un compte existe déjà pour " + email));
        }
        JSONArray users = data.getJSONArray("users");
        int id = 1;
        for (int i = 0; i < users.length(); i++) id = Math.max(id, users.getJSONObject(i).getInt("object_id") + 1);
        String code = String.format("%06d", random.nextInt(1000000));
        users.put(new JSONObject().put("object_id", id).put("segment_id", 1).put("email", email)
                .put("password", request.getString("password")).put("firstname", request.getString("firstname"))
                .put("lastname", request.getString("lastname")).put("instance", instance.getString("name"))
                .put("activated", false).put("activation_code", code).put("optin_agreement", "0")
                .put("force_logout", "0").put("state", "1").put("onesignal_id", "").put("stripe_id", "cus_" + id)
                .put("optin_categories", new JSONArray()));
        // Stands in for the activation mail.
        log("activation code for " + email + ": " + code);
        return ok(new JSONObject().put("success", true));
    }

    private Reply activate(HttpExchange ex, JSONObject request) throws Exception {
        JSONObject instance = checkedInstance(ex, request);
        JSONObject user = userByEmail(request.optString("email"), instance.getString("name"));
        if (user == null || !user.getString("activation_code").equals(request.optString("code")) || request.optString("code").isEmpty()) {
            return ok(new JSONObject().put("success", false).put("error", "Code d'activation invalide"));
        }
        user.put("activated", true).put("activation_code", "");
        return ok(new JSONObject().put("success", true));
    }

    private Reply appCheck(HttpExchange ex) throws Exception {
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        String version = query.replaceAll("(^|.*&)app_version=([^&]*).*", "$2");
        if (!query.contains("app_version=")) version = "0";
        JSONObject rule = data.getJSONObject("app_check");
        boolean outdated = compareVersions(version, rule.getString("latest_version")) < 0;
        return ok(new JSONObject().put("platform", rule.getString("platform")).put("app_version_user", version)
                .put("app_version_latest", rule.getString("latest_version"))
                .put("action", outdated ? rule.getString("action") : "NONE")
                .put("value", outdated ? rule.getString("value") : "")
                .put("can_dismiss", !outdated || rule.getBoolean("can_dismiss")));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private Reply status(JSONObject user) throws Exception {
        return ok(new JSONObject().put("status", new JSONObject().put("force_logout", user.getString("force_logout"))
                .put("state", user.getString("state")).put("optin_agreement", user.getString("optin_agreement"))));
    }

    private Reply saveUser(JSONObject user, JSONObject changes) throws Exception {
        if (changes.has("optin_agreement")) {
            Object value = changes.get("optin_agreement");
            user.put("optin_agreement", Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) ? "1" : "0");
        }
        if (changes.has("onesignal_id")) user.put("onesignal_id", changes.getString("onesignal_id"));
        log("user " + user.getInt("object_id") + " saved: " + changes);
        return ok(new JSONObject().put("success", true));
    }

    // ---- categories, events, articles -----------------------------------------------------------

    private Reply optinCategories(JSONObject user) throws Exception {
        JSONArray categories = data.getJSONArray("categories");
        JSONArray result = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            result.put(new JSONObject().put("object_id", category.getInt("object_id")).put("title", category.getString("title"))
                    .put("optin", optedIn(user, category.getInt("object_id"))));
        }
        return ok(result);
    }

    private static boolean optedIn(JSONObject user, int categoryId) throws Exception {
        JSONArray optins = user.getJSONArray("optin_categories");
        for (int i = 0; i < optins.length(); i++) {
            if (optins.getInt(i) == categoryId) return true;
        }
        return false;
    }

    private Reply optin(JSONObject user, int categoryId, boolean on) throws Exception {
        find("categories", categoryId, "catégorie inconnue");
        JSONArray kept = new JSONArray();
        JSONArray optins = user.getJSONArray("optin_categories");
        for (int i = 0; i < optins.length(); i++) {
            if (optins.getInt(i) != categoryId) kept.put(optins.getInt(i));
        }
        if (on) kept.put(categoryId);
        user.put("optin_categories", kept);
        return ok(new JSONObject().put("success", true));
    }

    private JSONObject eventJson(JSONObject event) throws Exception {
        JSONObject json = new JSONObject(event.toString());
        json.remove("documents");
        json.put("photo_url", absolute(event.getString("photo_url")));
        return json;
    }

    private JSONArray catalogue() throws Exception {
        JSONArray categories = data.getJSONArray("categories");
        JSONArray events = data.getJSONArray("events");
        JSONArray all = new JSONArray();
        for (int j = 0; j < events.length(); j++) all.put(eventJson(events.getJSONObject(j)));
        JSONArray result = new JSONArray().put(new JSONObject().put("object_id", 0).put("title", "Tous")
                .put("updated_at", now()).put("events", all));
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            JSONArray own = new JSONArray();
            for (int j = 0; j < events.length(); j++) {
                if (events.getJSONObject(j).getInt("category_id") == category.getInt("object_id")) own.put(eventJson(events.getJSONObject(j)));
            }
            result.put(new JSONObject(category.toString()).put("events", own));
        }
        return result;
    }

    private Reply documents(String collection, int id) throws Exception {
        JSONArray paths = find(collection, id, "objet inconnu").getJSONArray("documents");
        JSONArray urls = new JSONArray();
        for (int i = 0; i < paths.length(); i++) urls.put(absolute(paths.getString(i)));
        return ok(urls);
    }

    private JSONObject articleJson(JSONObject article) throws Exception {
        JSONObject json = new JSONObject(article.toString());
        json.remove("documents");
        return json.put("photo_url", absolute(article.getString("photo_url")));
    }

    private Reply articles() throws Exception {
        JSONArray articles = data.getJSONArray("articles");
        JSONArray result = new JSONArray();
        for (int i = 0; i < articles.length(); i++) result.put(articleJson(articles.getJSONObject(i)));
        return ok(result);
    }

    private Reply message(JSONObject user, JSONObject request) throws Exception {
        String text = request.optString("message").trim();
        if (text.isEmpty()) return ok(new JSONObject().put("success", false).put("error", "Le message est vide"));
        messages.add(new JSONObject().put("user_id", user.getInt("object_id")).put("message", text).put("created_at", now()));
        log("message from user " + user.getInt("object_id") + ": " + text);
        return ok(new JSONObject().put("success", true));
    }

    // ---- orders and payments --------------------------------------------------------------------

    static final String[] STATE_LABELS = {"", "Réservé", "Tirage au sort en attente", "Tirage au sort perdu",
            "Tirage au sort gagné", "Préparation transaction", "Payé", "Livré", "Annulé", "Remboursé"};

    private void setState(JSONObject order, int state) throws Exception {
        order.put("state", state);
        order.getJSONArray("history").put(new JSONObject().put("object_id", nextHistoryId++).put("state", state)
                .put("label", STATE_LABELS[state]).put("created_at", now()));
    }

    private Reply createOrder(JSONObject user, JSONObject request) throws Exception {
        JSONObject event = event(request.getInt("event_id"));
        List<String> errors = new ArrayList<>();
        JSONArray eventItems = event.getJSONArray("items");
        JSONArray requested = request.optJSONArray("order_items");
        JSONArray items = new JSONArray();
        double amount = 0;
        int places = 0;
        for (int i = 0; requested != null && i < requested.length(); i++) {
            JSONObject line = requested.getJSONObject(i);
            JSONObject match = null;
            for (int j = 0; j < eventItems.length(); j++) {
                JSONObject item = eventItems.getJSONObject(j);
                if (item.getInt("position") == line.optInt("position", -1) && item.getString("label").equals(line.optString("label"))) match = item;
            }
            int quantity = line.optInt("quantity");
            if (match == null) {
                errors.add("Tarif inconnu : " + line.optString("label"));
            } else if (quantity > 0) {
                places += quantity;
                amount += quantity * match.getDouble("price");
                items.put(new JSONObject(match.toString()).put("quantity", quantity));
            }
        }
        if (places == 0) errors.add("Aucune place sélectionnée");
        if (!event.isNull("quantity_max_pp") && places > event.getInt("quantity_max_pp")) {
            errors.add("Pas plus de " + event.getInt("quantity_max_pp") + " places par personne");
        }
        if (!event.isNull("comment_placeholder") && request.optString("comment").trim().isEmpty()) {
            errors.add("Le commentaire est obligatoire");
        }
        if (!errors.isEmpty()) {
            return ok(new JSONObject().put("success", false).put("errors", new JSONArray(errors)));
        }
        JSONObject order = new JSONObject().put("object_id", nextOrderId++).put("user_id", user.getInt("object_id"))
                .put("event_id", event.getInt("object_id")).put("comment", request.optString("comment"))
                .put("amount", Math.round(amount * 100) / 100.0).put("items", items).put("history", new JSONArray());
        // A draw waits for its result; every other order is booked, and paid later when it costs.
        setState(order, event.getInt("action_id") == 2 ? 2 : 1);
        orders.add(order);
        log("order " + order.getInt("object_id") + " created: " + order.getDouble("amount") + " EUR");
        return ok(new JSONObject().put("success", true).put("order_id", order.getInt("object_id")));
    }

    private JSONObject orderJson(JSONObject order) throws Exception {
        JSONObject json = new JSONObject(order.toString());
        json.remove("history");
        return json.put("event", eventJson(event(order.getInt("event_id"))));
    }

    private JSONObject userOrder(JSONObject user, int orderId) throws Exception {
        for (JSONObject order : orders) {
            if (order.getInt("object_id") == orderId && order.getInt("user_id") == user.getInt("object_id")) return order;
        }
        throw error(404, "commande inconnue");
    }

    private Reply userOrders(JSONObject user) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).getInt("user_id") == user.getInt("object_id")) result.put(orderJson(orders.get(i)));
        }
        return ok(result);
    }

    private Reply lastOrder(JSONObject user, int eventId) throws Exception {
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject order = orders.get(i);
            if (order.getInt("user_id") == user.getInt("object_id") && order.getInt("event_id") == eventId) return ok(orderJson(order));
        }
        throw error(404, "aucune commande pour cet événement");
    }

    private Reply paymentForm(int orderId) throws Exception {
        for (JSONObject order : orders) {
            if (order.getInt("object_id") == orderId) {
                return html("<html><body><h1>Commande n°" + orderId + "</h1><p>Montant : "
                        + String.format("%.2f", order.getDouble("amount")) + " €</p>"
                        + "<a href=\"http://payment_completed/?order=" + orderId + "\">Terminer</a></body></html>");
            }
        }
        throw error(404, "commande inconnue");
    }

    /** The gateway's confirmation: the order is paid. */
    private Reply paymentCallback(JSONObject user, JSONObject request) throws Exception {
        JSONObject order;
        try {
            order = userOrder(user, request.getInt("order_id"));
        } catch (Reply unknown) {
            return ok(new JSONObject().put("success", false).put("errors", new JSONArray().put("Commande inconnue")));
        }
        setState(order, 6);
        log("order " + order.getInt("object_id") + " paid");
        return ok(new JSONObject().put("success", true));
    }

    private Reply ephemeralKey(JSONObject user, JSONObject request) throws Exception {
        if (!user.getString("stripe_id").equals(request.optString("stripe_customer_id"))) {
            return error(400, "client Stripe inconnu");
        }
        long created = System.currentTimeMillis() / 1000;
        return ok(new JSONObject().put("id", "ephkey_" + Long.toHexString(random.nextLong())).put("object", "ephemeral_key")
                .put("secret", "ek_test_" + Long.toHexString(random.nextLong())).put("created", created)
                .put("expires", created + 3600).put("livemode", false)
                .put("associated_objects", new JSONArray().put(new JSONObject().put("type", "customer").put("id", user.getString("stripe_id")))));
    }

    /** No card gateway can be reached from here: every charge is answered unpaid. */
    private Reply stripePay(JSONObject user, JSONObject request) throws Exception {
        JSONArray errors = new JSONArray();
        try {
            userOrder(user, request.getInt("order_id"));
            errors.put("Paiement par carte refusé : aucune passerelle de paiement n'est reliée à ce serveur");
        } catch (Reply unknown) {
            errors.put("Commande inconnue");
        }
        return ok(new JSONObject().put("success", false).put("errors", errors));
    }

    // ---- images ---------------------------------------------------------------------------------

    private Reply voucher(int eventId, int userId) throws Exception {
        event(eventId);
        try {
            BitMatrix matrix = new QRCodeWriter().encode("CE-VOUCHER/event/" + eventId + "/user/" + userId, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
            return png(image);
        } catch (Exception e) {
            throw error(500, e.toString());
        }
    }

    /** A plain coloured rectangle standing in for a photo, its colour taken from the name. */
    private static BufferedImage placeholder(String name) {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 90; y++) image.setRGB(x, y, rgb);
        }
        return image;
    }

    private static Reply png(BufferedImage image) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new Reply(200, "image/png", out.toByteArray());
        } catch (IOException e) {
            throw error(500, e.toString());
        }
    }
}
