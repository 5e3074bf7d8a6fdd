/*
 * Sends trade and account-balance requests as JSON POSTs to an HTTP endpoint read from a
 * configuration map. Call initialize on the single shared instance first: it fills connectionInfo
 * from IntegrationPackageLoader, and each request method then reads the base endpoint and the
 * Bearer token from that map through getConfigValue. Each request method builds its body, posts it
 * on the shared client with a 10-second timeout and treats any 2xx status as success. Any
 * exception is printed and turned into false, so callers only ever get a boolean.
 */
package com.zalronix.chart.connection;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unified Integration Service
 */
public class IntegrationService {
    
    /**
     * Created eagerly, and the private constructor makes getInstance the only way to reach it, so
     * all callers share connectionInfo and the client.
     */
    private static final IntegrationService INSTANCE = new IntegrationService();
    /**
     * One client is reused by every request. Its 5-second limit covers connecting only; each
     * request adds its own 10-second overall timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();
    
    /**
     * Written by initialize and read only through getConfigValue. It stays null before initialize,
     * or if the first load throws, and then every lookup returns empty text.
     */
    private Map<String, Object> connectionInfo;
    
    private IntegrationService() {}
    
    public static IntegrationService getInstance() {
        return INSTANCE;
    }
    
    public void initialize() {
        try {
            IntegrationPackageLoader loader = new IntegrationPackageLoader();
            // If loading throws, the catch below only logs it and connectionInfo keeps its earlier
            // value, so on a first failure later requests are built with no base address.
            connectionInfo = loader.loadPackage("auto-detect");

            System.out.println("✅ UnifiedIntegrationService initialized");
            System.out.println("   Broker: " + getConfigValue("brokerName"));
            System.out.println("   Endpoint: " + getConfigValue("apiEndpoint"));
        } catch (Exception e) {
            System.err.println("❌ Failed to initialize integration: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public boolean openTrade(Map<String, Object> tradeData) {
        try {
            // The path is appended to the loaded base address. Without a base the URI has no http
            // or https scheme, so building the request throws and the catch returns false.
            String endpoint = getConfigValue("apiEndpoint") + "/api/trades/open";
            // The value stored under aesKey is sent unchanged as the Bearer token in the
            // Authorization header.
            String apiKey = getConfigValue("aesKey");

            // The body holds the map's entries in the map's own iteration order.
            String json = toJson(tradeData);

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            // Any status from 200 to 299 counts as opened. The body is only logged, so callers get
            // no order details back.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                System.out.println("✅ Trade opened: " + response.body());
                return true;
            } else {
                System.err.println("❌ Trade rejected: " + response.statusCode());
                return false;
            }

        } catch (Exception e) {
            System.err.println("❌ Failed to open trade: " + e.getMessage());
            return false;
        }
    }
    
    public boolean closeTrade(String orderId, double closePrice) {
        try {
            String endpoint = getConfigValue("apiEndpoint") + "/api/trades/close";
            String apiKey = getConfigValue("aesKey");

            // Locale.US keeps a dot as the decimal separator. The price is rounded to five places
            // (1.234567 becomes 1.23457), and orderId is escaped and quoted by JSONObject.quote.
            String json = String.format(java.util.Locale.US,
                "{\"orderId\":%s,\"closePrice\":%.5f}",
                JSONObject.quote(orderId), closePrice
            );

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            return response.statusCode() >= 200 && response.statusCode() < 300;

        } catch (Exception e) {
            System.err.println("❌ Failed to close trade: " + e.getMessage());
            return false;
        }
    }
    
    public boolean deposit(Long accountId, double amount) {
        try {
            String endpoint = getConfigValue("apiEndpoint") + "/api/accounts/" + accountId + "/deposit";
            String apiKey = getConfigValue("aesKey");

            // The amount is rounded to two places with a dot, so 12.5 becomes 12.50, and the
            // currency is always USD.
            String json = String.format(java.util.Locale.US,
                "{\"amount\":%.2f,\"currency\":\"USD\"}",
                amount
            );

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            return response.statusCode() >= 200 && response.statusCode() < 300;

        } catch (Exception e) {
            System.err.println("❌ Deposit failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * credit and debit post to the same endpoint and differ only in the type text placed in the
     * body; debit sends OUT.
     */
    public boolean credit(Long accountId, double amount) {
        return updateBalance(accountId, amount, "");
    }

    public boolean debit(Long accountId, double amount) {
        return updateBalance(accountId, amount, "OUT");
    }

    /**
     * The amount is formatted as given, with no sign change for a debit, so direction travels only
     * in the type field.
     */
    private boolean updateBalance(Long accountId, double amount, String transOut) {
        try {
            String endpoint = getConfigValue("apiEndpoint") + "/api/accounts/" + accountId + "/credit";
            String apiKey = getConfigValue("aesKey");

            // transOut is inserted through %s with no escaping, so it must not contain quotes;
            // both callers pass fixed literals.
            String json = String.format(java.util.Locale.US,
                "{\"amount\":%.2f,\"type\":\"%s\"}",
                amount, transOut
            );

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            return response.statusCode() >= 200 && response.statusCode() < 300;

        } catch (Exception e) {
            System.err.println("❌ Credit update failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Callers never get null: the result is the value's toString, or empty text when the map is
     * null, the key is absent or the value is null.
     */
    private String getConfigValue(String key) {
        if (connectionInfo != null && connectionInfo.containsKey(key)) {
            Object val = connectionInfo.get(key);
            return val != null ? val.toString() : "";
        }
        return "";
    }

    /**
     * Writes one flat JSON object. Keys and strings are escaped by JSONObject.quote and numbers
     * and booleans go in bare. Anything else becomes its quoted String.valueOf text, so a null
     * value becomes the string "null".
     */
    private String toJson(Map<String, Object> map) {
        // Simple JSON serialization for our use case
        StringBuilder sb = new StringBuilder("{");
        // first suppresses the comma before the first entry, so an empty map yields {}.
        boolean first = true;
        for (var entry : map.entrySet()) {
            if (!first) sb.append(",");
            first = false;
            sb.append(JSONObject.quote(entry.getKey())).append(":");
            Object val = entry.getValue();
            if (val instanceof String) sb.append(JSONObject.quote((String) val));
            else if (val instanceof Number || val instanceof Boolean) sb.append(val);
            else sb.append(JSONObject.quote(String.valueOf(val)));
        }
        sb.append("}");
        return sb.toString();
    }
}
