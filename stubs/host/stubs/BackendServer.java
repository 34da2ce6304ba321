/*
 * Stand-in for the app's backend servers (backend.example, sync.example and chat-api.example on
 * port 8080), which can't be had here. stubs/hosts points those names at this machine. It speaks
 * HTTPS with the key that the build makes for the three names (target/backend.p12), which the test
 * run trusts. It keeps users by email, with their gcm_id, their own referral code, the code they
 * used and how many users used theirs, and the orders the store reported (learnt here through a
 * test's call).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    private static BackendServer running;
    private static HttpServer server;
    private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String[]> orders = new HashMap<>();
    private final Map<String, List<Map<String, String>>> forms = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int threshold = 3;

    private static class User {
        String referralCode;
        String usedReferralCode = "";
        String gcmId = "";
        int referredUserCount;
    }

    /** The server on port 8080, started on first use. */
    public static synchronized BackendServer start() throws IOException {
        if (running == null) {
            BackendServer backend = new BackendServer();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
            server = https;
            server.createContext("/", backend::handle);
            server.start();
            running = backend;
        }
        return running;
    }

    /** TLS with the key in the run's trust store, the build's self-signed one for the three hosts. */
    private static SSLContext serverContext() throws IOException {
        try {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Stops the server, so that the app's requests fail until start is called again. */
    public static synchronized void stop() {
        if (running != null) {
            server.stop(0);
            running = null;
        }
    }

    public synchronized void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /** Records an order as the store would report it to the backend. */
    public synchronized void addOrder(String orderId, String subscription, String developerPayload) {
        orders.put(orderId, new String[]{subscription, developerPayload});
    }

    /** The forms posted to a path, oldest first. */
    public synchronized List<Map<String, String>> forms(String path) {
        return new ArrayList<>(forms.getOrDefault(path, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        JSONObject answer;
        int status = 200;
        try {
            synchronized (this) {
                forms.computeIfAbsent(path, p -> new ArrayList<>()).add(form);
                if (path.endsWith("/create/userV2")) {
                    answer = createUser(form);
                } else if (path.equals("/service/get/order-by-orderid")) {
                    answer = findOrder(form.get("order_id"));
                } else {
                    status = 404;
                    answer = failure("no such path");
                }
            }
        } catch (JSONException e) {
            status = 500;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject createUser(Map<String, String> form) throws JSONException {
        String email = form.getOrDefault("email", "").trim();
        if (email.isEmpty()) {
            return failure("email is required");
        }
        User user = users.get(email);
        if (user == null) {
            user = new User();
            user.referralCode = newReferralCode();
            users.put(email, user);
        }
        String gcmId = form.getOrDefault("gcm_id", "");
        if (!gcmId.isEmpty()) {
            user.gcmId = gcmId;
        }
        String usedCode = form.getOrDefault("referral_code", "").trim();
        if (!usedCode.isEmpty() && user.usedReferralCode.isEmpty()) {
            for (User owner : users.values()) {
                if (owner != user && owner.referralCode.equalsIgnoreCase(usedCode)) {
                    user.usedReferralCode = owner.referralCode;
                    owner.referredUserCount++;
                }
            }
        }
        JSONObject data = new JSONObject().put("referral_code", user.referralCode).put("threshold", threshold)
                .put("referred_user_count", user.referredUserCount).put("used_referral_code", user.usedReferralCode);
        return new JSONObject().put("status", "success").put("data", data);
    }

    private JSONObject findOrder(String orderId) throws JSONException {
        String[] order = orderId == null ? null : orders.get(orderId);
        if (order == null) {
            return failure("unknown order");
        }
        JSONObject data = new JSONObject().put("subscription", order[0]).put("dev_payload", order[1]);
        return new JSONObject().put("status", "success").put("data", data);
    }

    private String newReferralCode() {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
            }
            boolean taken = false;
            for (User user : users.values()) {
                taken |= user.referralCode.contentEquals(code);
            }
            if (!taken) {
                return code.toString();
            }
        }
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("status", "failure").put("message", message);
    }
}
