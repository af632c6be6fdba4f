// Stand-in for the update server, which can't be had here: it serves the files under a folder at
// the paths that the app asks for (version, device/hplist, device/dppack, device/dipack,
// upmix/tunedapplist), on this machine, to requests that carry an x-api-key header.
// Start it with: java stubs/updateserver/UpdateServer.java [port, 8086] [folder, stubs/updateserver/files]
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        Path root = Path.of(args.length > 1 ? args[1] : "stubs/updateserver/files").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            int code = 200;
            byte[] body = new byte[0];
            if (exchange.getRequestHeaders().getFirst("x-api-key") == null) {
                code = 403;
            } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                code = 404;
            } else {
                body = Files.readAllBytes(file);
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Update server stand-in on http://127.0.0.1:" + port + "/, serving " + root);
    }
}
