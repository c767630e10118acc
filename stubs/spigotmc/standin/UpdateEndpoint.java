package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for SpigotMC's update endpoint, which can't be reached from here: HTTPS on
 * 127.0.0.1:443 answering GET /legacy/update.php?resource=N with the version last released for N,
 * or 404. jvm.args beside this file gives the JVM its key and trust store (keystore.p12, made for
 * api.spigotmc.org) and the hosts file that points that name at this machine.
 */
public class UpdateEndpoint {
    final Map<String, String> versions = new ConcurrentHashMap<>();
    final HttpsServer server;

    public UpdateEndpoint() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/legacy/update.php", this::answer);
        server.start();
    }

    void answer(HttpExchange exchange) throws IOException {
        String version = versions.get(String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^resource=", ""));
        byte[] body = (version == null ? "Resource not found" : version).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public void release(String resource, String version) {
        versions.put(resource, version);
    }

    void stop() {
        server.stop(0);
    }
}
