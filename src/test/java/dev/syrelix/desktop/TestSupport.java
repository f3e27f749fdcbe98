package dev.syrelix.desktop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Shared test setup, for a test class that names it in @ExtendWith: the server for the API and the
 * release, on the port that SYRELIX_API_URL and SYRELIX_DOWNLOAD_URL (set by the build) name, and
 * the JavaFX thread.
 */
public class TestSupport implements BeforeAllCallback, AfterAllCallback {

    private static boolean fxStarted;

    private static HttpServer server;

    /** The release zip the server sends; null answers 404. */
    public static volatile byte[] release;

    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        startServer();
        startFx();
    }

    @Override
    public void afterAll(ExtensionContext context) {
        server.stop(0);
    }

    /**
     * Answers /api/token: 200 for "good-token", 500 for "broken", no answer (the connection is
     * closed) for "unreachable", 401 otherwise; and the release.
     */
    private static void startServer() throws IOException {
        int port = URI.create(System.getenv("SYRELIX_API_URL")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/token", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if ("Bearer unreachable".equals(auth)) {
                exchange.close();
                return;
            }
            int status = "Bearer good-token".equals(auth) ? 200 : "Bearer broken".equals(auth) ? 500 : 401;
            send(exchange, status, ("status " + status).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/latest/scanner/syrelix-release.zip", exchange -> {
            byte[] zip = release;
            send(exchange, zip == null ? 404 : 200, zip == null ? new byte[0] : zip);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized void startFx() {
        if (!fxStarted) {
            Platform.startup(() -> Platform.setImplicitExit(false));
            fxStarted = true;
        }
    }

    /** Runs the call on the JavaFX thread and waits for its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}
