/*
 * Stand-in for the maker's server: one small HTTP server on this machine (127.0.0.1) serving the
 * endpoints the app calls. It keeps its data in a folder and computes each reply from that data and
 * the request. The app's URL settings (string resources url_* and key_url_*) point at its port.
 *
 * Alone:  mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test \
 *             -Dexec.mainClass=com.renlalio.stub.server.MakerServer [-Dexec.args="18090 target/stub-data"]
 * The endpoints: AccountEndpoints, CustomerEndpoints, ServiceEndpoints, UpdateEndpoints, YunTaiEndpoints
 * (README lists them).
 */
package com.renlalio.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class MakerServer {

    /** The port the app's URL settings name. */
    public static final int DEFAULT_PORT = 18090;

    /** Set once a sandbox of this JVM has started the shared server. */
    private static final String SHARED_PROPERTY = "stub.server.shared";

    private static MakerServer shared;

    private final HttpServer server;
    private final File dataDir;

    public MakerServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        AccountEndpoints.register(this);
        CustomerEndpoints.register(this);
        RoomEndpoints.register(this);
        ServiceEndpoints.register(this);
        UpdateEndpoints.register(this);
        YunTaiEndpoints.register(this);
    }

    /** A handle on the data folder of a server that another Robolectric sandbox of this JVM runs. */
    private MakerServer(File dataDir) {
        this.dataDir = dataDir;
        this.server = null;
    }

    /**
     * The server the tests and the start share: started once per JVM on the default port. Each
     * Robolectric sandbox loads this class anew, so a later sandbox gets a handle on the data folder
     * of the server the first one started.
     */
    public static synchronized MakerServer shared() throws IOException {
        File data = new File("target/stub-data");
        if (shared == null && System.getProperty(SHARED_PROPERTY) != null) {
            shared = new MakerServer(data);
        }
        if (shared == null) {
            shared = new MakerServer(DEFAULT_PORT, data);
            shared.start();
            System.setProperty(SHARED_PROPERTY, "started");
        }
        return shared;
    }

    public File dataDir() {
        return dataDir;
    }

    /** Serves path (and every path below it) with handler. */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public void start() {
        server.start();
    }

    /** The query and, for a form POST, the body's fields, decoded with charset. */
    public static Map<String, String> params(HttpExchange exchange, byte[] body, Charset charset)
            throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), charset, params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body != null && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.ISO_8859_1), charset, params);
        }
        return params;
    }

    private static void parse(String raw, Charset charset, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, charset.name()), URLDecoder.decode(value, charset.name()));
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] data)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "target/stub-data");
        MakerServer server = new MakerServer(port, data);
        server.start();
        System.out.println("Maker's server stand-in on http://127.0.0.1:" + port + "/ with data in " + data);
    }
}
