// Stand-in for the outside servers of the app, written for this project: starts, on 127.0.0.1 at
// free ports, the trading server stand-in (TLS), the server address file (plain HTTP, answering
// {"host", "port"} of the trading server) and the market scanner (HTTPS with the same key, since
// TechnicalAnalysis opens its URL as an HttpsURLConnection), the last two with the JDK's HTTP server.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    /** The TLS key: a PKCS12 keystore (password changeit) made by keytool at build time. */
    public static final String KEYSTORE = System.getProperty("stub.tls.keystore", "target/test-tls/server.p12");
    public final TradingServer server;
    /** Values for the system properties address.url and scanner.url. */
    public final String addressUrl, scannerUrl;
    private final HttpServer address;
    private final HttpsServer scanner;

    private StandIns() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        server = new TradingServer(new Market(), keys);
        address = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        address.createContext("/", x -> reply(x, x.getRequestMethod().equals("GET") && x.getRequestURI().getPath().endsWith(".txt")
                ? "{\"host\": \"127.0.0.1\", \"port\": " + server.port + "}" : null));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        scanner = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        scanner.setHttpsConfigurator(new HttpsConfigurator(tls));
        scanner.createContext("/crypto/scan", x -> {
            String answer = null;
            try (InputStream in = x.getRequestBody()) {
                if (x.getRequestMethod().equals("POST")) answer = server.market.scan(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
            reply(x, answer);
        });
        address.start();
        scanner.start();
        addressUrl = "http://127.0.0.1:" + address.getAddress().getPort() + "/bot.txt?raw=1";
        scannerUrl = "https://127.0.0.1:" + scanner.getAddress().getPort() + "/crypto/scan";
    }

    public static StandIns start() throws Exception {
        return new StandIns();
    }

    public void stop() {
        address.stop(0);
        scanner.stop(0);
        server.stop();
    }

    /** Answers 200 with the JSON body, or 404 when there is none. */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIns::stop));
        String trustStore = new File(new File(KEYSTORE).getAbsoluteFile().getParentFile(), "truststore.p12").getPath();
        System.out.println("trading server: 127.0.0.1:" + standIns.server.port + " (TLS, key " + KEYSTORE + ")");
        System.out.println("address.url = " + standIns.addressUrl);
        System.out.println("scanner.url = " + standIns.scannerUrl);
        System.out.println("client settings: -Daddress.url=" + standIns.addressUrl + " -Dscanner.url=" + standIns.scannerUrl
                + " -Djavax.net.ssl.trustStore=" + trustStore
                + " -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12");
        Thread.currentThread().join();
    }
}
