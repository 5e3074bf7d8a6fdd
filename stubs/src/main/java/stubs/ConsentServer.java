/*
 * Stand-in for the consent service the terminal asks before its BSL editor, source conversion,
 * AI generation and risk settings (com.zalronix.consent.ConsentApiClient). It serves version 1 of
 * each consent type (RISK, BSL_EDITOR, CONVERSION, AI_GEN) and keeps the records it gets in memory:
 *   GET  /api/consent/status?type=&installationId=&accountNumber=&lang=
 *        -> {"alreadyAccepted": bool, "currentVersion": 1}
 *   GET  /api/consent/text?type=&lang=  -> {"version": 1, "title": "...", "bodyHtml": "..."}
 *   POST /api/consent/record  (JSON body; an accepted record with suppressFuture or for
 *        BSL_EDITOR / RISK marks the context as accepted)
 *
 * Usage: java stubs.ConsentServer [port]   (default 8097)
 * The terminal finds it through -Dbstrader.consent.url=http://localhost:8097/api/consent
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConsentServer {

    private static final Map<String, String> TITLES = Map.of(
            "RISK", "Risk Disclosure",
            "BSL_EDITOR", "BSL Editor Terms",
            "CONVERSION", "Source Conversion Terms",
            "AI_GEN", "AI Strategy Generation Terms");

    private static final Set<String> accepted = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/consent/status", exchange -> {
            Map<String, String> q = query(exchange);
            String type = q.getOrDefault("type", "");
            if (!TITLES.containsKey(type)) {
                send(exchange, 200, "{\"alreadyAccepted\":false,\"currentVersion\":null}");
                return;
            }
            boolean done = accepted.contains(key(type, q.get("installationId"), q.get("accountNumber")));
            send(exchange, 200, "{\"alreadyAccepted\":" + done + ",\"currentVersion\":1}");
        });
        server.createContext("/api/consent/text", exchange -> {
            Map<String, String> q = query(exchange);
            String title = TITLES.get(q.getOrDefault("type", ""));
            if (title == null) {
                send(exchange, 404, "{}");
                return;
            }
            String body = "<h2>" + title + "</h2><p>This is the stand-in text of version 1 of the "
                    + title + ". Read it, then accept or cancel.</p>";
            send(exchange, 200, "{\"version\":1,\"title\":\"" + title + "\",\"bodyHtml\":\"" + body + "\"}");
        });
        server.createContext("/api/consent/record", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{}");
                return;
            }
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = field(json, "consentType");
            boolean ok = "true".equals(field(json, "accepted"));
            boolean suppress = "true".equals(field(json, "suppressFuture"));
            if (ok && (suppress || "BSL_EDITOR".equals(type) || "RISK".equals(type))) {
                accepted.add(key(type, field(json, "installationId"), field(json, "accountNumber")));
            }
            System.out.println("record: " + json.replaceAll("\\s+", " "));
            send(exchange, 201, "{\"recorded\":true}");
        });
        server.start();
        System.out.println("Consent stand-in on http://localhost:" + port + "/api/consent");
    }

    private static String key(String type, String installationId, String accountNumber) {
        return type + "|" + installationId + "|" + accountNumber;
    }

    /** The value of a string, number or boolean field in a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
