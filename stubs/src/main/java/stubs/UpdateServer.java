/*
 * Stand-in for the broker's update server, which can't be had here. It serves what the terminal's
 * AutoUpdater asks for: GET /update/<platform>/version.json (version, buildNumber, releaseDate,
 * mandatory, changelog, downloadUrl, sha256) and GET /update/<platform>/<file>, the download, whose
 * SHA-256 it works out from the bytes it serves.
 *
 * Usage: java stubs.UpdateServer [port] [version] [buildNumber] [downloadFile]
 * The terminal finds it through broker.update.url in broker-config.properties.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HexFormat;

public final class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        String version = args.length > 1 ? args[1] : "1.0.1";
        int build = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        byte[] download = args.length > 3 ? Files.readAllBytes(Path.of(args[3]))
                : ("installer of version " + version + "\n").getBytes(StandardCharsets.UTF_8);
        String fileName = args.length > 3 ? Path.of(args[3]).getFileName().toString() : "installer-" + version + ".bin";
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(download));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/update/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            // "", "update", platform, file
            if (parts.length != 4) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String platform = parts[2];
            if (parts[3].equals("version.json")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/update/" + platform + "/";
                String json = "{\"version\":\"" + version + "\",\"buildNumber\":" + build
                        + ",\"releaseDate\":\"" + LocalDate.now() + "\",\"mandatory\":false"
                        + ",\"changelog\":[\"Version " + version + " for " + platform + "\"]"
                        + ",\"downloadUrl\":\"" + base + fileName + "\",\"sha256\":\"" + sha256 + "\"}";
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (parts[3].equals(fileName)) {
                send(exchange, 200, "application/octet-stream", download);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Update stand-in on http://localhost:" + port + " serving version " + version + " build " + build);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
