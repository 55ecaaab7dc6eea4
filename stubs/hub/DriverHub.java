// Stand-in for the driver hub, the app's HTTPS backend, which can't be had here: a small HTTPS
// server on this machine that takes the events BridgeUtils.sendEvent posts, refuses one without a
// bearer token, and keeps each event (type, driver, body) for a reader: printed, and events().
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class DriverHub {
    /** One event the app posted. */
    public static final class Event {
        public final String type;
        public final int driverId;
        public final JSONObject body;

        Event(String type, int driverId, JSONObject body) {
            this.type = type;
            this.driverId = driverId;
            this.body = body;
        }
    }

    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    /** Listens on 127.0.0.1 at the port (0 for any free one) with the keystore's certificate. */
    public DriverHub(int port, String keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            keys.load(input, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        try (InputStream input = exchange.getRequestBody()) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                status = 401;
            } else {
                JSONObject request = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                JSONObject body = request.optJSONObject("payload");
                Event event = new Event(request.optString("event"), body != null ? body.optInt("driverId") : 0, body);
                events.add(event);
                System.out.println("hub: " + event.type + " driver " + event.driverId + " " + body);
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Event> events() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, keystore, password. Runs until stopped. */
    public static void main(String[] args) throws Exception {
        DriverHub hub = new DriverHub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("hub: listening on https://driverhub.example:" + hub.port() + "/");
    }
}
