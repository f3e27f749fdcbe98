/*
 * Stand-in for the Syrelix API, which cannot be reached here. Not the real service: a small
 * server on 127.0.0.1 for trying the program on this machine.
 *
 * Run: java stubs/SyrelixStubServer.java PORT TOKEN...
 *   GET /api/token  200 when the bearer token is one of the TOKENs given, 401 otherwise.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SyrelixStubServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> tokens = List.of(args).subList(1, args.length);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/token", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean valid = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
            send(exchange, valid ? 200 : 401, valid ? "{\"valid\":true}" : "{\"valid\":false}");
        });
        server.start();
        System.out.println("Syrelix stub server listening on http://127.0.0.1:" + port);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
