/*
 * Stand-in for the Syrelix API and release download, which cannot be reached here. Not the real
 * service: a small server on 127.0.0.1 for trying the program on this machine.
 *
 * Run from the project root: java stubs/SyrelixStubServer.java PORT TOKEN...
 *   GET /api/token  200 when the bearer token is one of the TOKENs given, 401 otherwise.
 *   GET /latest/scanner/syrelix-release.zip  a zip of stubs/syrelix_scanner/, made when asked,
 *       with its entries under syrelix_scanner/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        server.createContext("/latest/scanner/syrelix-release.zip", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            send(exchange, 200, releaseZip(Path.of("stubs", "syrelix_scanner")));
        });
        server.start();
        System.out.println("Syrelix stub server listening on http://127.0.0.1:" + port);
    }

    private static byte[] releaseZip(Path scannerDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(scannerDir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry("syrelix_scanner/" + scannerDir.relativize(file)));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
