/*
 * Stand-in replacement for the forms server that can't be had here: the app's company server,
 * which hands out form templates and takes the filled-in documents. Written from the client code
 * (inventory app.md §6). Serves HTTPS on loopback at /services/<command>/<version>/json with the
 * key store the build makes (src/build/formsserver-cert.sh); the app's JVM trusts it through
 * -Djavax.net.ssl.trustStore=target/formsserver/truststore.p12 (password "formsserver").
 *
 * Start (after `mvn -q compile`, which also makes the certificate):
 *   mvn -q exec:java -Dexec.mainClass=formsserver.FormsServer -Dexec.args="stubs/formsserver-data 443"
 * and type https://127.0.0.1 as the server on the login screen (sample user demo@example.com / demo).
 * The client drops any port from the URL, so the app can only reach it on 443.
 */
package formsserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FormsServer {
    public static final String STORE_PASSWORD = "formsserver";
    public static final Path KEY_STORE = Path.of("target", "formsserver", "server.p12");

    static {
        System.setProperty("sun.net.httpserver.nodelay", "true"); // no Nagle delay on each small reply
    }

    private final Commands commands;
    private final HttpsServer https;

    /** Starts serving the data folder on 127.0.0.1:port. */
    public FormsServer(Path data, int port, Path keyStore) throws IOException, GeneralSecurityException {
        if (!Files.isRegularFile(data.resolve("users.json")))
            throw new IOException("Not a forms server data folder (no users.json): " + data);
        commands = new Commands(new FormsData(data));
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** TLS with the key and certificate of the key store (password STORE_PASSWORD); the cloud print stand-in serves with it too. */
    public static SSLContext tls(Path keyStore) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }

    public int port() {
        return https.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            List<String> path = new ArrayList<>(List.of(exchange.getRequestURI().getPath().split("/")));
            path.removeIf(String::isEmpty);
            int n = path.size();
            if (n < 4 || !path.get(n - 4).equals("services") || !path.get(n - 1).equals("json"))
                throw new Commands.Failure(404, "No such service: " + exchange.getRequestURI().getPath());
            Object answer = commands.run(path.get(n - 3), path.get(n - 2), exchange.getRequestMethod(),
                    exchange.getRequestHeaders()::getFirst, exchange.getRequestBody().readAllBytes());
            if (answer instanceof byte[] bytes) {
                reply = bytes;
                type = "application/pdf";
            } else {
                reply = envelope(200, (JsonNode) answer);
            }
        } catch (Commands.Failure f) {
            status = f.status;
            reply = envelope(status, FormsData.JSON.createObjectNode().put("message", f.getMessage()));
        } catch (Exception e) {
            status = 500;
            reply = envelope(status, FormsData.JSON.createObjectNode().put("message", "Server error: " + e));
            e.printStackTrace();
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("commandHash", Commands.commandHash());
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] envelope(int code, JsonNode response) throws IOException {
        ObjectNode envelope = FormsData.JSON.createObjectNode().put("responseCode", code);
        envelope.set("response", response);
        return FormsData.JSON.writeValueAsBytes(envelope);
    }

    /** Arguments: data folder [port, default 443] [key store, default target/formsserver/server.p12]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: FormsServer <data folder> [port] [key store]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        FormsServer server = new FormsServer(Path.of(args[0]), port, args.length > 2 ? Path.of(args[2]) : KEY_STORE);
        System.out.println("Forms server: https://127.0.0.1" + (server.port() == 443 ? "" : ":" + server.port())
                + " serving " + args[0]);
    }
}
