/*
 * Stand-in for the vendor's update server (www.updates.example, updates.example), run by
 * stubs/run.sh on 127.0.0.1:80; stubs/updates/hosts, appended to /etc/hosts there, points those names here.
 * It answers the newest version from the file "version" beside it. Everything else it serves needs
 * a valid licence, and like the licence stand-in it accepts none: the patch list and the patches
 * get "Illegal", a temporary licence the one-character refusal "0".
 * Start: java stubs/updates/UpdateServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path version = Path.of(System.getProperty("user.dir"), "stubs", "updates", "version");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version.php", x -> answer(x, Files.readString(version).trim()));
        server.createContext("/getAllPatches.php", x -> answer(x, "Illegal"));
        server.createContext("/getPatch.php", x -> answer(x, "Illegal"));
        server.createContext("/getTempLicense.php", x -> answer(x, "0"));
        server.start();
    }

    private static void answer(HttpExchange exchange, String text) throws java.io.IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
