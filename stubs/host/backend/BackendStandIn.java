/*
 * An HTTP server on the loopback address: handle parses each request body as JSON, lets answer
 * pick a reply by path while holding this object's lock (the lock that markPaid, setStatus and
 * addDevice also take), and sends that reply with its "result" as the HTTP status when it carries
 * "error", 200 otherwise, and 400 with an empty object when JSON parsing fails. /user/register
 * creates the account and attaches the device; every other path first checks the password (403
 * otherwise). On /dev/login the checks run in this order: the device limit (426), then no paid sku
 * (401), then expiry (404), then status (402 or 405), and only then the login itself. attach
 * reuses a known uuid's handle, and new handles are counted from nextHandle across all accounts.
 * port and url read the running server, so start must come first.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the back-end sign-in and subscription service that app.vpnapi.ApiClient talks to
 * (paths /user/register, /dev/login, /dev/logout, /dev/drop, /post, /user/subscribe), for the tests
 * and the start command. A small HTTP server on the loopback address that answers from its own
 * in-memory accounts, devices and product catalog. As a billing stand-in it answers unpaid: an
 * account has no paid subscription, so login answers 401 and subscribe refuses, until a test's own
 * call to markPaid gives the account one.
 */
public final class BackendStandIn {
    public static final int MAX_DEVICES = 3;
    static final long SESSION_SECONDS = 3 * 60 * 60;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** One account: its password, display name, devices by uuid and the paid subscription, if any. */
    public static final class Account {
        public final String id;
        public final String password;
        public final String display;
        public final LinkedHashMap<String, JSONObject> devices = new LinkedHashMap<>();
        public final List<String> uploadedLog = new ArrayList<>();
        public final List<Long> sessions = new ArrayList<>();
        public String sku;
        public String token;
        public String orderId;
        public String status = "st-active";
        public long expiry;

        Account(final String id, final String password, final String display) {
            this.id = id;
            this.password = password;
            this.display = display;
        }
    }

    public final Map<String, Account> accounts = new HashMap<>();
    public final JSONArray catalog = catalog();
    long nextHandle = 100;
    HttpServer server;

    /** Starts on a free port. */
    public BackendStandIn start() throws IOException {
        return start(0);
    }

    public BackendStandIn start(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to put into VpnPref.APISERVERS. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + port();
    }

    /** A test's own call: gives the account a paid subscription of the catalog's sku until expiry (epoch seconds). */
    public synchronized void markPaid(final String account, final String sku, final long expiry) {
        final Account a = accounts.get(account);
        if (a == null || product(sku) == null) throw new IllegalArgumentException(account + " " + sku);
        a.sku = sku;
        a.token = "standin-token-" + UUID.randomUUID();
        a.orderId = "standin-order-" + UUID.randomUUID();
        a.expiry = expiry;
    }

    /** Sets the paid subscription's status: st-inactive answers 402 (on hold), st-paused 405. */
    public synchronized void setStatus(final String account, final String status) {
        accounts.get(account).status = status;
    }

    /** Attaches a device of another phone to the account. */
    public synchronized void addDevice(final String account, final String uuid) throws JSONException {
        attach(accounts.get(account), new JSONObject().put("uuid", uuid).put("kind", "android")
            .put("manuf", "other").put("model", "Other Phone").put("brand", "other").put("device", "other"));
    }

    void handle(final HttpExchange exchange) throws IOException {
        JSONObject answer;
        int code;
        try {
            final JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), request);
            }
            code = answer.has("error") ? answer.getInt("result") : 200;
        } catch (JSONException e) {
            answer = new JSONObject();
            code = 400;
        }
        final byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    JSONObject answer(final String path, final JSONObject r) throws JSONException {
        final String id = r.optString("account");
        Account a = accounts.get(id);
        if (path.equals("/user/register")) {
            if (a != null) return error(409, "The account " + id + " is already registered.");
            a = new Account(id, r.optString("password"), r.optString("pdisplay"));
            accounts.put(id, a);
            final long handle = attach(a, r);
            return withAccount(new JSONObject(), a).put("handle", handle).put("newdev", true);
        }
        if (a == null || !a.password.equals(r.optString("password"))) return error(403, "Invalid credentials.");
        switch (path) {
            case "/dev/login": {
                final boolean newdev = !a.devices.containsKey(r.optString("uuid"));
                if (newdev && a.devices.size() >= MAX_DEVICES) {
                    return withAccount(error(426, "Too many devices."), a);
                }
                final long handle = attach(a, r);
                if (a.sku == null) {
                    return withAccount(error(401, "A subscription is required."), a).put("handle", handle).put("newdev", newdev);
                }
                final long now = Instant.now().getEpochSecond();
                final JSONObject answer = a.expiry <= now ? error(404, "The subscription has expired.")
                    : a.status.equals("st-inactive") ? error(402, "The subscription is on hold.")
                    : a.status.equals("st-paused") ? error(405, "The subscription is paused.")
                    : login(a, handle, now);
                return withAccount(answer, a).put("handle", handle).put("newdev", newdev);
            }
            case "/dev/logout":
                a.sessions.remove(r.optLong("handle"));
                return new JSONObject();
            case "/dev/drop":
                if (a.devices.remove(r.optString("uuid")) == null) {
                    return withAccount(error(404, "No such device."), a);
                }
                return withAccount(new JSONObject(), a);
            case "/post": {
                final JSONArray log = r.optJSONArray("log");
                for (int i = 0; log != null && i < log.length(); i++) a.uploadedLog.add(log.optString(i));
                return new JSONObject();
            }
            case "/user/subscribe":
                if (product(r.optString("sku")) == null) return error(400, "Unknown product.");
                if (a.sku == null) return error(402, "The purchase could not be verified.");
                a.sku = r.optString("sku");
                a.token = r.optString("token");
                a.orderId = r.optString("orderid");
                return new JSONObject().put("sku", a.sku).put("expiry", a.expiry);
            default:
                return error(404, "No such path: " + path);
        }
    }

    /** The entitlement, the session (capped at three hours) and the server list of a paid login. */
    JSONObject login(final Account a, final long handle, final long now) throws JSONException {
        a.sessions.add(handle);
        final JSONArray servers = new JSONArray();
        final String[] regions = { "usa", "eu", "asean" };
        for (int i = 0; i < regions.length; i++) {
            servers.put(new JSONObject().put("name", regions[i].toUpperCase() + "-1").put("region", regions[i])
                .put("prio", 1).put("host", "localhost").put("port", 443 + i));
        }
        return new JSONObject()
            .put("sku", a.sku).put("token", a.token).put("orderid", a.orderId)
            .put("status", a.status).put("expiry", a.expiry)
            .put("li", true).put("x", Math.min(now + SESSION_SECONDS, a.expiry))
            .put("tss", now).put("tes", a.expiry)
            .put("tsd", DATE.format(Instant.ofEpochSecond(now))).put("ted", DATE.format(Instant.ofEpochSecond(a.expiry)))
            .put("ckey", UUID.randomUUID().toString()).put("skey", UUID.randomUUID().toString())
            .put("slist", servers);
    }

    long attach(final Account a, final JSONObject r) throws JSONException {
        final String uuid = r.optString("uuid");
        final JSONObject known = a.devices.get(uuid);
        if (known != null) return known.getLong("handle");
        final String today = DATE.format(Instant.now());
        final JSONObject device = new JSONObject().put("uuid", uuid).put("handle", nextHandle++)
            .put("cdate", today).put("mdate", today).put("kind", r.optString("kind"))
            .put("manuf", r.optString("manuf")).put("model", r.optString("model"))
            .put("brand", r.optString("brand")).put("device", r.optString("device"));
        a.devices.put(uuid, device);
        return device.getLong("handle");
    }

    JSONObject withAccount(final JSONObject answer, final Account a) throws JSONException {
        return answer.put("subscriptions", catalog).put("devices", new JSONArray(a.devices.values()))
            .put("pdisplay", a.display);
    }

    static JSONObject error(final int result, final String msg) throws JSONException {
        return new JSONObject().put("error", true).put("result", result).put("msg", msg);
    }

    JSONObject product(final String sku) {
        for (int i = 0; i < catalog.length(); i++) {
            if (catalog.optJSONObject(i).optString("sku").equals(sku)) return catalog.optJSONObject(i);
        }
        return null;
    }

    /** BASIC plans for a week, a month and a year, the month and year spot passes and a 30-minute test plan. */
    static JSONArray catalog() {
        try {
            return new JSONArray()
                .put(product("net.obdator.basic.month.1w.a", "1 Week", "Weekly plan", "week", 199, 10080, "n", "n"))
                .put(product("net.obdator.basic.month.1.a", "1 Month", "Monthly plan", "month", 699, 43200, "n", "n")
                    .put("rcodes", new JSONArray().put("FRIEND").put("YEARDEAL:net.obdator.basic.month.12.a")))
                .put(product("net.obdator.basic.month.12.a", "12 Months", "Yearly plan", "year", 5999, 525600, "n", "n"))
                .put(product("net.obdator.basic.spot.month", "1 Month Pass", "One month, no renewal", "month", 899, 43200, "y", "n"))
                .put(product("net.obdator.basic.spot.year", "1 Year Pass", "One year, no renewal", "year", 6999, 525600, "y", "n"))
                .put(product("net.obdator.basic.test.30m", "Test", "Thirty minute test plan", "test", 0, 30, "n", "y"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject product(final String sku, final String title, final String detail, final String basis,
            final int cents, final int minutes, final String spot, final String test) throws JSONException {
        return new JSONObject().put("sku", sku).put("badupay", "n").put("isspot", spot).put("ispromo", "n")
            .put("istest", test).put("special", "n").put("enabled", "y").put("basis", basis)
            .put("device", "dev-any").put("level", "lev-basic")
            .put("display", new JSONObject().put("title", title).put("detail", detail).put("special", false))
            .put("quantity", 1).put("maxdev", MAX_DEVICES).put("grace", 3).put("daily", 0)
            .put("extprice", cents).put("length", minutes).put("period", minutes)
            .put("preview", 0).put("remain", 0).put("rcodes", new JSONArray());
    }

    static String read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
