/*
 * Posts JSON requests to the back-end and fails over across a static server list. A caller builds
 * the body from newBaseRequest, adding addDeviceInfo where needed. postJson or postJsonNoLevel
 * then add the credentials and walk the servers from the current index. post does one HTTP
 * exchange and turns error statuses into JSON. resetServers must run first, since with an empty
 * list every call throws; initTls affects only connections opened after it.
 */
package app.vpnapi;

import android.content.Context;
import android.os.Build;

import app.prefs.VpnPref;
import app.vpn2.VpnSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back-end REST client. Each call POSTs a JSON object to a path of the first answering server
 * of the VpnPref.APISERVERS list (comma separated base URLs) and returns the JSON answer; a failed
 * answer carries "error", with "result" (an HTTP-like code) and "msg".
 */
public final class ApiClient {
    public static final List<String> servers = new ArrayList<>();
    /** Index of the server in use; moves on when a server cannot be reached. */
    public static int current = 0;

    private ApiClient() {
    }

    /** Reloads the server list from the setting and starts again from its first server. */
    public static synchronized void resetServers() {
        servers.clear();
        // The setting is split on commas, each entry is trimmed, and blanks are dropped: "a, ,b "
        // gives [a, b].
        for (final String server : VpnPref.APISERVERS.toString().split(",")) {
            if (!server.trim().isEmpty()) servers.add(server.trim());
        }
        current = 0;
    }

    /** Makes HTTPS connections use TLS 1.2. */
    public static void initTls(final Context context) throws GeneralSecurityException {
        final SSLContext tls = SSLContext.getInstance("TLSv1.2");
        // Null arguments make the context use the default key managers, trust managers and random
        // source.
        tls.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The fields every request carries: the client's platform and device id. */
    public static JSONObject newBaseRequest() throws JSONException {
        return new JSONObject()
            .put("os", "android")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("devid", VpnSetting.DEVID.get());
    }

    /** Adds this device's uuid and hardware names, which the back-end keeps in its device list. */
    public static void addDeviceInfo(final JSONObject request) throws JSONException {
        // subscribe puts the payment method under the same "model" key, so on one request the
        // later put wins.
        request.put("uuid", VpnSetting.DEVUUID.get())
            .put("kind", "android")
            .put("manuf", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("brand", Build.BRAND)
            .put("device", Build.DEVICE);
    }

    public static JSONObject postJson(final JSONObject request, final String path, final String account,
            final String password, final long handle, final String level) throws IOException, JSONException {
        request.put("level", level);
        return postJsonNoLevel(request, path, account, password, handle);
    }

    public static JSONObject postJsonNoLevel(final JSONObject request, final String path, final String account,
            final String password, final long handle) throws IOException, JSONException {
        // The caller's request is changed in place, so after the call it carries the credentials.
        request.put("account", account).put("password", password).put("handle", handle);
        IOException failure = new IOException("No API server configured");
        // Each server is tried at most once, from current on: with three servers and current 1,
        // the order is 1, 2, 0. A failure moves current past that server, and a success leaves it
        // there, so the next call starts with the last server that answered.
        for (int tries = 0; tries < servers.size(); tries++) {
            final int index = current % servers.size();
            try {
                // Only IOException moves on to the next server; an HTTP error status comes back
                // from post as JSON, and a JSONException propagates at once.
                return post(servers.get(index) + path, request);
            } catch (IOException e) {
                failure = e;
                current = index + 1;
            }
        }
        // With no servers the loop never runs, so the initial exception is thrown.
        throw failure;
    }

    /** Registers a store purchase with the account. */
    public static JSONObject subscribe(final String account, final String password, final long hostId,
            final String sku, final String payMethod, final int extPrice, final String cardConfirmation,
            final String oldPaymentToken, final String level, final String purchaseToken, final String orderId)
            throws IOException, JSONException {
        final JSONObject request = newBaseRequest()
            .put("sku", sku)
            .put("model", payMethod)
            .put("extprice", extPrice)
            .put("rcode", cardConfirmation)
            .put("oldtoken", oldPaymentToken)
            .put("token", purchaseToken)
            .put("orderid", orderId);
        return postJson(request, "/user/subscribe", account, password, hostId, level);
    }

    static JSONObject post(final String url, final JSONObject request) throws IOException, JSONException {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the written body and waits for the status line, within the 15
            // s connect and 30 s read timeouts.
            final int code = c.getResponseCode();
            // HttpURLConnection throws from getInputStream for a status of 400 or more, so those
            // bodies are read from the error stream, which may be null.
            final InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                in.close();
            }
            final String text = body.toString("UTF-8").trim();
            // An empty body becomes an empty object; text that is not JSON throws JSONException.
            final JSONObject response = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (code >= 400 && !response.has("error")) {
                // A 503 with an empty body returns {"error":true,"result":503,"msg":<reason
                // phrase>}; a body that already has "error" is kept as sent.
                response.put("error", true).put("result", code).put("msg", c.getResponseMessage());
            }
            return response;
        } finally {
            c.disconnect();
        }
    }
}
