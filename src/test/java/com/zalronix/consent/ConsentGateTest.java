package com.zalronix.consent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The consent gate in front of the BSL editor, conversion and AI generation: it opens without a
 * dialog when the context already accepted, when no version is published, or when the service
 * cannot be reached.
 */
class ConsentGateTest {

    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private void serve(String statusJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/consent/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            byte[] body = statusJson.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(ConsentApiClient.URL_PROPERTY,
                "http://localhost:" + server.getAddress().getPort() + "/api/consent");
    }

    @AfterEach
    void stop() {
        System.clearProperty(ConsentApiClient.URL_PROPERTY);
        if (server != null) server.stop(0);
    }

    @Test
    void acceptedContextPassesWithoutAskingForTheText() throws IOException {
        serve("{\"alreadyAccepted\":true,\"currentVersion\":3}");
        assertTrue(ConsentManager.getInstance().requireConversion());
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("/api/consent/status?type=CONVERSION"), requests::toString);
        assertTrue(requests.get(0).contains("installationId="), requests::toString);
    }

    @Test
    void noPublishedVersionOpensTheGate() throws IOException {
        serve("{\"alreadyAccepted\":false,\"currentVersion\":null}");
        assertTrue(ConsentManager.getInstance().requireBslEditor());
        assertEquals(1, requests.size());
    }

    @Test
    void unreachableServiceFailsOpen() throws IOException {
        serve("{}");
        server.stop(0);
        assertTrue(ConsentManager.getInstance().requireAiGeneration());
        System.clearProperty(ConsentApiClient.URL_PROPERTY);
        assertTrue(ConsentManager.getInstance().requireAiGeneration());
    }
}
