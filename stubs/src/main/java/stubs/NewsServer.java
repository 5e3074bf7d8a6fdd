/*
 * Stand-in for the news feed the terminal's News tab reads (com.zalronix.service.NewsManager), a
 * NewsAPI-style headlines service, which can't be had here. Any GET answers with
 *   {"status":"ok","totalResults":n,"articles":[{"source":{"id","name"},"author","title",
 *    "description","url","urlToImage","publishedAt","content"}, ...]}
 * with a few business headlines whose publish times are the last hours (ISO-8601, UTC).
 *
 * Usage: java stubs.NewsServer [port]   (default 8096)
 * The terminal finds it through -Dbstrader.news.url=http://localhost:8096/v2/top-headlines
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

public final class NewsServer {

    private static final String[][] HEADLINES = {
            {"Market Wire", "Dollar steadies ahead of central bank decision",
                    "Traders hold positions as the rate decision nears."},
            {"Finance Daily", "Gold edges higher as yields slip",
                    "Bullion gains for a second session on softer bond yields."},
            {"Business Desk", "Oil prices fall on rising inventories",
                    "Crude stocks rose more than expected last week."},
            {"Market Wire", "Euro climbs after stronger factory data",
                    "Manufacturing activity in the euro area beat forecasts."},
            {"Finance Daily", "Stocks open mixed as earnings season begins",
                    "Banks report first, with trading revenue in focus."},
    };

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Every path gets the same headlines here, while NewsAPI serves only its own endpoints,
        // such as /v2/top-headlines and /v2/everything.
        server.createContext("/", NewsServer::headlines);
        server.start();
        System.out.println("News stand-in on http://localhost:" + port + "/v2/top-headlines");
    }

    /**
     * The query is ignored: NewsAPI needs an apiKey and answers 401 without one, filters by
     * country, category or q, and pages with pageSize and page, while this stub returns the same
     * five articles to every GET.
     */
    private static void headlines(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"status\":\"error\",\"code\":\"methodNotAllowed\",\"message\":\"GET only\"}");
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/articles/";
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        StringBuilder json = new StringBuilder("{\"status\":\"ok\",\"totalResults\":" + HEADLINES.length + ",\"articles\":[");
        for (int i = 0; i < HEADLINES.length; i++) {
            String[] h = HEADLINES[i];
            if (i > 0) json.append(',');
            json.append("{\"source\":{\"id\":null,\"name\":\"").append(h[0]).append("\"}")
                    .append(",\"author\":\"").append(h[0]).append(" staff\"")
                    .append(",\"title\":\"").append(h[1]).append("\"")
                    .append(",\"description\":\"").append(h[2]).append("\"")
                    .append(",\"url\":\"").append(base).append(i + 1).append("\"")
                    .append(",\"urlToImage\":null")
                    .append(",\"publishedAt\":\"").append(now.minus(i * 2L + 1, ChronoUnit.HOURS)).append("\"")
                    .append(",\"content\":\"").append(h[2]).append("\"}");
        }
        json.append("]}");
        send(exchange, 200, json.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
