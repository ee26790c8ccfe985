/*
 * Stand-in for the publisher's web API, which can't be had here: a small HTTP server on loopback
 * that answers from its own data folder (stubs/api-server/data).
 *   GET  /getData?customer_id=..&apikey=..  the customer's feed (feed-<id>.json, with {base} set to
 *                                            this server's address) when the key is the customer's
 *                                            (customers.properties), else 403
 *   POST /insertReport                       form fields apikey, customer_id, publication_id,
 *                                            issue_id, platform; checks the key, records the report
 *   GET  /files/<name>, /pages/<name>        the thumbnails and the splash, help and imprint pages
 * Every request path is recorded too. Run alone: java publisherapi.ApiServer PORT [DATA_DIR]
 */
package publisherapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ApiServer {
    public static final String DEFAULT_DATA_DIR = "stubs/api-server/data";

    /** Each accepted report as its form fields. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The path of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final File dataDir;
    private final Properties customers = new Properties();
    private final String base;

    public ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        try (InputStream in = new FileInputStream(new File(dataDir, "customers.properties"))) {
            customers.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Stub API server on " + base);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        System.out.println("Stub API: " + exchange.getRequestMethod() + " " + path);
        if (path.equals("/getData")) {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String customerId = query.get("customer_id");
            if (!keyMatches(customerId, query.get("apikey"))) {
                sendText(exchange, HttpURLConnection.HTTP_FORBIDDEN, "wrong customer or key");
                return;
            }
            String feed = new String(Files.readAllBytes(new File(dataDir, "feed-" + customerId + ".json").toPath()), StandardCharsets.UTF_8);
            send(exchange, HttpURLConnection.HTTP_OK, "application/json", feed.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/insertReport") && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(body);
            if (!keyMatches(form.get("customer_id"), form.get("apikey"))) {
                sendText(exchange, HttpURLConnection.HTTP_FORBIDDEN, "wrong customer or key");
                return;
            }
            form.remove("apikey");
            reports.add(form);
            System.out.println("Stub API: report " + form);
            sendText(exchange, HttpURLConnection.HTTP_OK, "OK");
        } else if (path.matches("/(files|pages)/[\\w.-]+") && !path.contains("..")) {
            File file = new File(dataDir, path.substring(1));
            if (!file.isFile()) {
                sendText(exchange, HttpURLConnection.HTTP_NOT_FOUND, "not found");
                return;
            }
            String type = path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
            send(exchange, HttpURLConnection.HTTP_OK, type, Files.readAllBytes(file.toPath()));
        } else {
            sendText(exchange, HttpURLConnection.HTTP_NOT_FOUND, "not found");
        }
    }

    private boolean keyMatches(String customerId, String apikey) {
        return customerId != null && apikey != null && apikey.equals(customers.getProperty(customerId));
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new HashMap<String, String>();
        if (text == null) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR));
    }
}
