package dev.syrelix.desktop.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javafx.util.Pair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Checks the token answers through a server on the port that SYRELIX_API_URL (set by the build) names.
 */
class APIControllerTest {

    private HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getenv("SYRELIX_API_URL")).getPort()), 0);
        server.createContext("/api/token", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            int status = "Bearer good-token".equals(auth) ? 200 : "Bearer broken".equals(auth) ? 500 : 401;
            byte[] body = ("status " + status).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void mapsTheApiAnswerToTheKeyTheCallerReads() throws Exception {
        APIController api = new APIController();
        assertEquals(0, api.checkAPIToken("good-token").getKey());
        assertEquals(1, api.checkAPIToken("wrong").getKey());
        Pair<Integer, String> unexpected = api.checkAPIToken("broken");
        assertEquals(500, unexpected.getKey());
        assertEquals("status 500", unexpected.getValue());
    }
}
