package com.zalronix.consent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Client for the consent service. Its address is the system property {@code bstrader.consent.url}
 * (for example http://localhost:8097/api/consent). Network, HTTP and JSON failures come back as
 * null (or false), so the gate in ConsentManager can decide what to do.
 *
 * <ul>
 *   <li>GET  {url}/status?type=&amp;installationId=&amp;accountNumber=&amp;lang= :
 *       {"alreadyAccepted": bool, "currentVersion": int or null}</li>
 *   <li>GET  {url}/text?type=&amp;lang= : {"version": int, "title": "...", "bodyHtml": "..."}</li>
 *   <li>POST {url}/record with the record as a JSON body</li>
 * </ul>
 */
public class ConsentApiClient {

    public static final String URL_PROPERTY = "bstrader.consent.url";

    private static final Gson gson = new Gson();

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** Whether a context already accepted the current version of a consent type. */
    public static class ConsentStatusResult {
        public boolean alreadyAccepted;
        /** The active version, or null when the type has none published. */
        public Integer currentVersion;
    }

    /** The current text of a consent type in one language. */
    public static class ConsentTextResult {
        public int version;
        public String title;
        public String bodyHtml;
    }

    public ConsentStatusResult fetchStatus(String consentType, String installationId,
            String accountNumber, String lang) {
        String query = "type=" + enc(consentType) + "&lang=" + enc(lang);
        if (installationId != null) query += "&installationId=" + enc(installationId);
        if (accountNumber != null) query += "&accountNumber=" + enc(accountNumber);
        return get("/status?" + query, ConsentStatusResult.class);
    }

    public ConsentTextResult fetchText(String consentType, String lang) {
        ConsentTextResult text = get("/text?type=" + enc(consentType) + "&lang=" + enc(lang),
                ConsentTextResult.class);
        return text != null && text.bodyHtml != null ? text : null;
    }

    /** Sends one accept or decline record; true when the server confirms it. */
    public boolean record(JsonObject body) {
        String base = baseUrl();
        if (base == null) return false;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/record"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return response.statusCode() / 100 == 2;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            System.err.println("[Consent] record failed: " + e);
            return false;
        }
    }

    private <T> T get(String path, Class<T> type) {
        String base = baseUrl();
        if (base == null) return null;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                System.err.println("[Consent] " + path + " answered HTTP " + response.statusCode());
                return null;
            }
            JsonElement json = gson.fromJson(response.body(), JsonElement.class);
            return json != null && json.isJsonObject() ? gson.fromJson(json, type) : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            System.err.println("[Consent] " + path + " failed: " + e);
            return null;
        }
    }

    private static String baseUrl() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isBlank()) {
            System.err.println("[Consent] " + URL_PROPERTY + " is not set - consent service not reachable");
            return null;
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s != null ? s : "", StandardCharsets.UTF_8);
    }
}
