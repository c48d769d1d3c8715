package stubs;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the account server, an HTTP server on 127.0.0.1 with the endpoints that
 * GomAccountManager calls. It holds its accounts in memory: a Google token that the sign-in
 * stand-in issued gets a service token; a new account gets a trial; proxies come with fresh
 * credentials from the VPN server stand-in; a purchase that the billing stand-in recorded
 * activates the monthly plan.
 */
public class AccountServer {
    public static final long TRIAL_SECONDS = 7 * 24 * 3600;
    public static final long MONTH_SECONDS = 30 * 24 * 3600;
    private static AccountServer instance;

    private final HttpServer mServer;
    private final VpnServer mVpnServer;
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, String> mServiceTokens = new HashMap<>();

    private static class Account {
        String email;
        String plan = "trial";
        String status = "active";
        long creditExpiry = System.currentTimeMillis() / 1000 + TRIAL_SECONDS;
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Starts the server and the VPN server stand-in once, and gives the API root to point
     * FinalVariables.SERVER_ADDRESS at.
     */
    public static synchronized String start() throws IOException {
        if (instance == null) {
            instance = new AccountServer();
        }
        return "http://127.0.0.1:" + instance.mServer.getAddress().getPort() + "/api/v5";
    }

    /**
     * Moves an account's credit expiry, as time passing would.
     */
    public static synchronized void setCreditExpiry(String email, long epochSeconds) {
        instance.mAccounts.get(email).creditExpiry = epochSeconds;
    }

    private AccountServer() throws IOException {
        mVpnServer = new VpnServer();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api/v5/users", this::handle);
        mServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            synchronized (AccountServer.class) {
                reply = answer(route, exchange);
            }
        } catch (ApiError e) {
            code = e.code;
            reply = error(e.getMessage());
        } catch (JSONException e) {
            code = 400;
            reply = error("Bad request: " + e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String route, HttpExchange exchange) throws ApiError, JSONException, IOException {
        switch (route) {
            case "POST /api/v5/users/oauth": {
                JSONObject body = readJson(exchange);
                String email = body.getString("email");
                if (!email.equals(GoogleAuthUtil.accountOf(body.optString("oauth_token", null)))) {
                    throw new ApiError(401, "Invalid oauth_token provided");
                }
                if (!mAccounts.containsKey(email)) {
                    Account account = new Account();
                    account.email = email;
                    mAccounts.put(email, account);
                }
                String serviceToken = UUID.randomUUID().toString();
                mServiceTokens.put(serviceToken, email);
                return new JSONObject().put("service_token", serviceToken);
            }
            case "GET /api/v5/users": {
                Account account = account(query(exchange).get("service_token"));
                return plan(account).put("account_info", new JSONObject().put("email", account.email));
            }
            case "GET /api/v5/users/proxies": {
                Map<String, String> query = query(exchange);
                Account account = account(query.get("service_token"));
                if (!"openvpn".equals(query.get("type"))) {
                    throw new ApiError(400, "Unknown proxy type");
                }
                if (!isActive(account)) {
                    throw new ApiError(403, "No active plan");
                }
                String[] credentials = mVpnServer.issueCredentials(account.email);
                return new JSONObject().put("proxy", new JSONObject()
                        .put("host", "127.0.0.1")
                        .put("port", String.valueOf(mVpnServer.getPort()))
                        .put("username", credentials[0])
                        .put("password", credentials[1])
                        .put("shared_key", UUID.randomUUID().toString())
                        .put("openvpn_ca", pem("CERTIFICATE"))
                        .put("openvpn_crt", pem("CERTIFICATE"))
                        .put("openvpn_key", pem("PRIVATE KEY")));
            }
            case "POST /api/v5/users/subscriptions": {
                JSONObject body = readJson(exchange);
                Account account = account(body.optString("service_token", null));
                if (!BillingService.isRecordedToken(body.optString("google_purchase_token"))) {
                    throw new ApiError(400, "Invalid purchase token");
                }
                account.plan = "monthly";
                account.status = "active";
                account.creditExpiry = System.currentTimeMillis() / 1000 + MONTH_SECONDS;
                return plan(account);
            }
            case "POST /api/v5/users/subscriptions/sync": {
                return plan(account(readJson(exchange).optString("service_token", null)));
            }
            default:
                throw new ApiError(404, "Not found: " + route);
        }
    }

    private Account account(String serviceToken) throws ApiError {
        String email = serviceToken == null ? null : mServiceTokens.get(serviceToken);
        if (email == null) {
            throw new ApiError(401, "Invalid service_token provided");
        }
        return mAccounts.get(email);
    }

    private static boolean isActive(Account account) {
        return account.status.equals("active") && account.creditExpiry * 1000 > System.currentTimeMillis();
    }

    private static JSONObject plan(Account account) throws JSONException {
        return new JSONObject()
                .put("payment_plan", new JSONObject().put("status", account.status).put("plan", account.plan))
                .put("payment_credit", new JSONObject().put("credit_expiry_epoch", account.creditExpiry));
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error_message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The PEM blocks wrap a random UUID instead of the base64 DER body that a real certificate or
     * private key holds, so nothing can parse them as one.
     */
    private static String pem(String type) {
        return "-----BEGIN " + type + "-----\n" + UUID.randomUUID() + "\n-----END " + type + "-----\n";
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
