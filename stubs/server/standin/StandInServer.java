package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in for the app's servers, run in the test JVM: HTTPS on 127.0.0.1:443 for the token
 * service, the booking service (SOAP) and the studio app service; plain HTTP on 127.0.0.1:8089.
 */
public final class StandInServer {

    static final String KEYSTORE_FILE = "stubs/server/standin.p12";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 8089;

    private static HttpsServer https;
    private static HttpServer http;

    private StandInServer() {
    }

    /** Starts both servers once; later calls do nothing. */
    public static synchronized void start() {
        if (https != null) {
            return;
        }
        try {
            ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "stand-in");
                thread.setDaemon(true);
                return thread;
            });

            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/issue/oauth2/token", guarded(new TokenEndpoint()));
            https.createContext("/0_5/", guarded(Soap::handle));
            https.createContext("/api/", guarded(new Engage()));
            https.setExecutor(executor);

            http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
            http.setExecutor(executor);
            http.createContext("/images/", guarded(new StaticFiles()));
            http.createContext("/pages/", guarded(new StaticFiles()));
            http.createContext("/businesses/", guarded(new Perkville()));

            https.start();
            http.start();
        } catch (Exception e) {
            https = null;
            http = null;
            throw new IllegalStateException("The stand-in server did not start", e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE_FILE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** Answers 500 with the error text when a handler fails, instead of dropping the connection. */
    private static HttpHandler guarded(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
            } finally {
                exchange.close();
            }
        };
    }

    static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json);
    }
}
