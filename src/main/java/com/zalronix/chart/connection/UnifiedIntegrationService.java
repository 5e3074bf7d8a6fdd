/*
 * Sends trade, deposit and credit requests to a broker backend through one shared HttpClient.
 * initialize() loads a config map, and every call reads apiEndpoint and aesKey from it. Each call
 * POSTs a small JSON body with a Bearer header and a 10-second response timeout, and returns true
 * only for a 2xx status. Every exception is caught, logged and turned into false, so callers never
 * see a throw. Without a successful initialize() the endpoint is an empty prefix; the resulting
 * URI has no http/https scheme, so building the request fails and the call returns false.
 */
package com.zalronix.chart.connection;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

/**
 * Sends trade and account operations to the configured broker backend.
 */
public class UnifiedIntegrationService {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final UnifiedIntegrationService INSTANCE = new UnifiedIntegrationService();
    private final HttpClient httpClient;
    /**
     * Null until initialize succeeds; a failed load leaves the previous value in place, and while
     * it is null every lookup yields "".
     */
    private Map<String, Object> config;

    private UnifiedIntegrationService() {
        // The 5 s limit covers connecting only. Each call sets its own 10 s response timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    public static UnifiedIntegrationService getInstance() {
        return INSTANCE;
    }

    /**
     * Initialize integration with auto-detected broker
     */
    public void initialize() {
        // Can be called again to reload; the map is only replaced if loadConfig returns without
        // throwing.
        try {
            IntegrationConfigLoader loader = new IntegrationConfigLoader();
            config = loader.loadConfig("auto-detect");
            System.out.println("✅ UnifiedIntegrationService initialized");
            System.out.println("   Broker: " + getConfigString("brokerName"));
            System.out.println("   Endpoint: " + getConfigString("apiEndpoint"));
        } catch (Exception ex) {
            System.err.println("❌ Failed to initialize integration: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Open a trade through the broker's backend
     */
    public boolean openTrade(java.util.Map<String, Object> trade) {
        try {
            String endpoint = getConfigString("apiEndpoint") + "/api/trades/open";
            // The configured aesKey value is sent as the bearer token; if it is absent the header
            // becomes "Bearer " with nothing after it.
            String apiKey = getConfigString("aesKey");

            String json = toJson(trade);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            // Blocks the calling thread until a response arrives; a timeout or connection error
            // throws and lands in the catch below, returning false.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            // Only 200–299 counts as success; redirects and errors return false after logging the
            // status code.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                System.out.println("✅ Trade opened: " + response.body());
                return true;
            } else {
                System.err.println("❌ Trade rejected: " + response.statusCode());
                return false;
            }
        } catch (Exception ex) {
            System.err.println("❌ Failed to open trade: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Close a trade
     */
    public boolean closeTrade(String orderId, double closePrice) {
        try {
            String endpoint = getConfigString("apiEndpoint") + "/api/trades/close";
            String apiKey = getConfigString("aesKey");

            // Locale.ROOT keeps '.' as the decimal separator under any default locale. %.5f pads
            // 1.2 to "1.20000". A null orderId becomes the quoted text "null".
            String json = String.format(Locale.ROOT, "{\"orderId\":\"%s\",\"closePrice\":%.5f}", escapeJson(orderId), closePrice);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Unlike openTrade, a non-2xx status here returns false without logging.
            return response.statusCode() >= 200 && response.statusCode() < 300;
        } catch (Exception ex) {
            System.err.println("❌ Failed to close trade: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Deposit to account
     */
    public boolean deposit(Long userId, double amount) {
        try {
            // userId is appended as-is, so a null id produces the path
            // "/api/accounts/null/deposit".
            String endpoint = getConfigString("apiEndpoint") + "/api/accounts/" + userId + "/deposit";
            String apiKey = getConfigString("aesKey");

            // The amount is sent with two decimals, for example 5 becomes "5.00"; the currency is
            // always USD.
            String json = String.format(Locale.ROOT, "{\"amount\":%.2f,\"currency\":\"USD\"}", amount);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return response.statusCode() >= 200 && response.statusCode() < 300;
        } catch (Exception ex) {
            System.err.println("❌ Deposit failed: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Credit of type IN
     */
    public boolean creditIn(Long userId, double amount) {
        return credit(userId, amount, "IN");
    }

    /**
     * Credit of type OUT
     */
    public boolean creditOut(Long userId, double amount) {
        return credit(userId, amount, "OUT");
    }

    private boolean credit(Long userId, double amount, String type) {
        try {
            String endpoint = getConfigString("apiEndpoint") + "/api/accounts/" + userId + "/credit";
            String apiKey = getConfigString("aesKey");

            // type comes only from creditIn and creditOut, which pass "IN" or "OUT", so it is
            // inserted without escaping.
            String json = String.format(Locale.ROOT, "{\"amount\":%.2f,\"type\":\"%s\"}", amount, type);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return response.statusCode() >= 200 && response.statusCode() < 300;
        } catch (Exception ex) {
            System.err.println("❌ Credit update failed: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Get config value safely
     */
    private String getConfigString(String key) {
        // A missing key and a key mapped to null both give "", so callers never receive null.
        if (config != null && config.containsKey(key)) {
            Object val = config.get(key);
            return val != null ? val.toString() : "";
        }
        return "";
    }

    /**
     * Simplified JSON builder
     */
    private String toJson(java.util.Map<String, Object> map) {
        // Keys and String values are escaped and quoted, while Number and Boolean values are
        // written raw. Anything else, including null, is written as its String.valueOf text in
        // quotes. Example: a map of side=BUY and qty=2 yields {"side":"BUY","qty":2}, in the map's
        // own iteration order.
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (java.util.Map.Entry<String, Object> entry : map.entrySet()) {
            if (!first)
                sb.append(",");
            first = false;
            sb.append("\"").append(escapeJson(entry.getKey())).append("\":");
            Object val = entry.getValue();
            if (val instanceof String) {
                sb.append("\"").append(escapeJson((String) val)).append("\"");
            } else if (val instanceof Number || val instanceof Boolean) {
                sb.append(val);
            } else {
                sb.append("\"").append(escapeJson(String.valueOf(val))).append("\"");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Escapes a value for use inside a JSON string literal
     */
    private static String escapeJson(String s) {
        // Returns the bare text null; every caller wraps the result in quotes, so a null becomes
        // the string "null".
        if (s == null) return "null";
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
