/*
 * Stand-in for the update server behind VersionUtils.getCheckEndpoint() (https://updates.example/),
 * which can't be had here: a static-file HTTPS server on 127.0.0.1:443 that answers a GET with the
 * bytes of the file at the request's path under the folder it serves, and 404 where there is none.
 * The JVM reaches it through stubs/hosts and the key store that the build makes (see pom.xml).
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public final class UpdateServer {

    private static HttpsServer server;

    /** Serves the folder; the port is bound once a JVM, so the first call's folder is the one served. */
    public static synchronized void start(Path folder) throws Exception {
        if (server != null)
            return;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
