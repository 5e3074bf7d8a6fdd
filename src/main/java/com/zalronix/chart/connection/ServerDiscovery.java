/*
 * Finds broker servers by querying a master server's public HTTP API and turning the JSON reply
 * into ServerInfo objects, and fetches a broker's contact details the same way. The master address
 * comes from one of three places: the bstrader.master.url system property read at class load,
 * setMasterUrl, or an encoded form that resolveMasterUrl decodes lazily and caches in masterUrl.
 * Both fetch methods share one HTTP client and one Gson instance and read parsed maps through
 * getString and getLong. They report failure as an empty list or null rather than throwing.
 */
package com.zalronix.chart.connection;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * ServerDiscovery - Fetches broker server list from Master API.
 *
 * Flow:
 * 1. Decode obfuscated master URL
 * 2. GET /api/public/servers → list of brokers
 * 3. Return wsUrl + apiUrl + brokerId for each server
 */
public class ServerDiscovery {

    /**
     * Allows 10 seconds to connect, and each request adds an 8-second overall timeout.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private static final Gson gson = new Gson();

    // XOR key for URL obfuscation
    private static final byte[] xorKey = {};

    // Resolved master URL; null until set directly or decoded from the obfuscated form.
    private static volatile String masterUrl = null;

    // XOR-obfuscated, Base64-encoded master URL. Empty means no default master.
    private static volatile String obfuscatedMasterUrl = "";

    static {
        // A setting (-Dbstrader.master.url) can name the master server.
        String configured = System.getProperty("bstrader.master.url");
        // A blank or missing property leaves masterUrl unset. A given one is trimmed and wins over
        // the encoded form, because resolveMasterUrl checks masterUrl first.
        if (configured != null && !configured.isBlank()) setMasterUrl(configured.trim());
    }

    // Allow external override
    public static void setMasterUrl(String url) {
        masterUrl = url;
    }

    /**
     * Set the obfuscated master URL.
     */
    public static void setObfuscatedMasterUrl(String encoded) {
        obfuscatedMasterUrl = encoded;
        // Clearing masterUrl makes the next resolveMasterUrl call decode the new value instead of
        // returning the cached address, including one set from the system property.
        masterUrl = null;  // Force re-resolve
    }

    /**
     * A set masterUrl is returned as is; otherwise a non-null encoded value is decoded and cached.
     * A failed decode caches null, so the next call decodes again. Only a null encoded value
     * reaches the warning.
     */
    private static String resolveMasterUrl() {
        if (masterUrl != null) return masterUrl;
        if (obfuscatedMasterUrl != null) {
            masterUrl = decode(obfuscatedMasterUrl);
            return masterUrl;
        }
        System.err.println("⚠️ ServerDiscovery: No master URL configured!");
        return null;
    }

    /**
     * Server info returned from master API.
     */
    public static class ServerInfo {
        public long brokerId;
        public String brokerName;
        public String serverName;
        public String serverType; // DEMO or LIVE
        public String wsUrl;
        public String apiUrl;
        public String logoUrl;
        public String description;

        @Override
        public String toString() {
            return brokerName + "" + serverName + " (" + serverType + ")";
        }
    }

    /**
     * Fetch list of available servers from master.
     * @return list of servers, empty if failed
     */
    public static List<ServerInfo> listServers() {
        return searchServers(null);
    }

    /**
     * Search servers by broker name.
     * @param query broker name to search, null or empty = all
     * @return list of matching servers
     */
    public static List<ServerInfo> searchServers(String query) {
        // A null or empty address stops here with an empty list, so callers see no exception for a
        // missing master.
        String masterUrlStr = resolveMasterUrl();
        if (masterUrlStr == null || masterUrlStr.isEmpty()) {
            System.err.println("❌ ServerDiscovery: Master URL not configured");
            return new ArrayList<>();
        }
        // Holds the address as configured, before any slash is added, for use as the base of
        // relative logo paths below: master M with logo /x.png gives M/x.png.
        String finalMasterUrlStr = masterUrlStr;
        if (!masterUrlStr.endsWith("/")) {
            masterUrlStr += "/";
        }
        String url = masterUrlStr + "api/public/servers";
        // The query is encoded as UTF-8 form data, so a space becomes +; for example, Acme FX
        // gives ?search=Acme+FX.
        if (query != null && !query.isEmpty()) {
            url += "?search=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
        }
        System.out.println("🔍 ServerDiscovery: Fetching servers from: " + url);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Accept", "application/json")
                    .header("User-Agent", "BSTrader-Desktop/1.0")
                    .GET()
                    .timeout(Duration.ofSeconds(8))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            System.out.println("📡 ServerDiscovery: Response status: " + response.statusCode());

            // Only status 200 is accepted; any other status, including other 2xx codes, gives an
            // empty list.
            if (response.statusCode() == 200) {
                String body = response.body();

                Type listType = new TypeToken<List<Map<String, Object>>>(){}.getType();
                // When JSON is parsed into generic maps, Gson turns every number into a Double.
                // That is why ids go through getLong, and why a numeric field read by getString
                // would come back as text such as 3.0.
                List<Map<String, Object>> raw = gson.fromJson(body, listType);
                List<ServerInfo> servers = new ArrayList<>();
                for (Map<String, Object> m : raw) {
                    ServerInfo s = new ServerInfo();
                    // Missing fields get defaults: a row without serverType shows as LIVE, and one
                    // without brokerId gets 0.
                    s.brokerId = getLong(m, "brokerId", 0);
                    s.brokerName = getString(m, "brokerName", "Unknown");
                    s.serverName = getString(m, "serverName", "Server");
                    s.serverType = getString(m, "serverType", "LIVE");
                    s.wsUrl = getString(m, "wsUrl", "");
                    s.apiUrl = getString(m, "apiUrl", "");
                    s.logoUrl = getString(m, "logoUrl", "");
                    s.description = getString(m, "description", "");

                    // Resolve relative logoUrl
                    if (s.logoUrl != null && s.logoUrl.startsWith("/")) {
                        // A relative logo path is prefixed with the server's apiUrl when present,
                        // otherwise with the master address.
                        String base = (s.apiUrl != null && !s.apiUrl.isEmpty()) ? s.apiUrl : finalMasterUrlStr;
                        s.logoUrl = base + s.logoUrl;
                    }

                    // Derive the WebSocket address from apiUrl when none is given
                    if ((s.wsUrl == null || s.wsUrl.isEmpty()) && s.apiUrl != null && !s.apiUrl.isEmpty()) {
                        s.wsUrl = s.apiUrl.replace("https://", "").replace("http://", "") + "/integration/ws/" + s.brokerId;
                    }

                    servers.add(s);
                }

                System.out.println("✅ ServerDiscovery: Found " + servers.size() + " servers");
                return servers;
            } else {
                System.err.println("❌ ServerDiscovery: HTTP " + response.statusCode());
                return new ArrayList<>();
            }

        } catch (Exception e) {
            // Network errors, timeouts and malformed JSON all end here, so a failure and an empty
            // server list look the same to callers.
            System.err.println("❌ ServerDiscovery: Failed to fetch servers: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Broker info from Master API (public).
     */
    public static class BrokerInfo {
        public String companyName = "";
        public String website = "";
        public String email = "";
        public String phone = "";
        public String country = "";
        public String city = "";
    }

    /**
     * Fetch broker info from Master API by brokerId.
     * Returns null if broker not found or request fails.
     */
    public static BrokerInfo fetchBrokerInfo(String masterUrl, long brokerId) {
        // Uses the address passed in, not resolveMasterUrl. A blank address or a non-positive
        // brokerId returns null without sending any request.
        if (masterUrl == null || masterUrl.trim().isEmpty() || brokerId <= 0) return null;
        String baseUrl = masterUrl.trim();
        // Removes one trailing slash so the path joins without a double slash.
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        String url = baseUrl + "/api/public/broker/" + brokerId + "/info";
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Accept", "application/json")
                    .header("User-Agent", "BSTrader-Desktop/1.0")
                    .GET()
                    .timeout(Duration.ofSeconds(8))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                System.err.println("ServerDiscovery.fetchBrokerInfo: HTTP " + response.statusCode());
                return null;
            }
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> m = gson.fromJson(response.body(), type);
            // A body of JSON null parses to a null map and yields null rather than an empty
            // BrokerInfo.
            if (m == null) return null;
            BrokerInfo info = new BrokerInfo();
            // Absent or null fields become empty text, matching the field initializers, so every
            // field of a returned BrokerInfo is non-null.
            info.companyName = getString(m, "companyName", "");
            info.website = getString(m, "website", "");
            info.email = getString(m, "email", "");
            info.phone = getString(m, "phone", "");
            info.country = getString(m, "country", "");
            info.city = getString(m, "city", "");
            return info;
        } catch (Exception e) {
            System.err.println("ServerDiscovery.fetchBrokerInfo failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Obfuscate a URL for storage in config/DB.
     */
    public static String obfuscate(String plainUrl) {
        // Each UTF-8 byte is XORed with the key byte at index i modulo the key length, then
        // Base64-encoded. decode reverses this, since XOR with the same key byte restores the
        // original byte.
        byte[] bytes = plainUrl.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] ^ xorKey[i % xorKey.length]);
        }
        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * Deobfuscate a URL from Base64.
     */
    private static String decode(String encoded) {
        try {
            // Invalid Base64 throws IllegalArgumentException, which is caught below, so a bad
            // stored value yields null.
            byte[] bytes = Base64.getDecoder().decode(encoded);
            byte[] result = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                result[i] = (byte) (bytes[i] ^ xorKey[i % xorKey.length]);
            }
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("❌ ServerDiscovery: Failed to decode master URL: " + e.getMessage());
            return null;
        }
    }

    private static String getString(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        return v != null ? v.toString() : def;
    }

    private static long getLong(Map<String, Object> m, String key, long def) {
        Object v = m.get(key);
        // Gson's Doubles take this branch; 7.0 becomes 7.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v != null) {
            // Text is parsed after removing .0, so "7.0" gives 7; text that still fails to parse
            // falls back to def.
            try { return Long.parseLong(v.toString().replace(".0", "")); }
            catch (NumberFormatException e) { return def; }
        }
        return def;
    }
}
