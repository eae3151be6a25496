/*
 * The maker's update server, in the stand-in: the version XML of each channel (string resources
 * url_app, url_app_beta, url_app_wy, url_app_wy_beta), the apk files it names and the magazine zip,
 * served from the data folder; files answer a Range request for resumed downloads.
 *
 * Data:  <data>/<channel>/<version>.apk        the newest version by number is the one offered
 *        <data>/<channel>/release.properties   optional, UTF-8: desc, class, isforce ("0" if absent)
 *        <data>/magazine/<file>                served at /magazine/<file>
 */
package com.renlalio.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

final class UpdateEndpoints {

    private static final String[] CHANNELS = {"app", "app_beta", "app_wy", "app_wy_beta"};

    static void register(MakerServer server) {
        for (String channel : CHANNELS) {
            server.handle("/" + channel, exchange -> channel(server, channel, exchange));
        }
        server.handle("/magazine/", exchange ->
                file(exchange, new File(server.dataDir(), exchange.getRequestURI().getPath())));
    }

    /** /<channel>: the version XML; /<channel>/<file>: a file of the channel. */
    private static void channel(MakerServer server, String channel, HttpExchange exchange) throws IOException {
        File dir = new File(server.dataDir(), channel);
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/" + channel)) {
            file(exchange, new File(dir, path.substring(channel.length() + 2)));
            return;
        }
        String newest = null;
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            String version = name.endsWith(".apk") ? name.substring(0, name.length() - 4) : null;
            if (version != null && (newest == null || compareVersions(version, newest) > 0)) {
                newest = version;
            }
        }
        if (newest == null) {
            MakerServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Properties release = AccountEndpoints.load(new File(dir, "release.properties"));
        if (release == null) {
            release = new Properties();
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><android><current>"
                + "<name>" + newest + "</name>"
                + "<url>http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + channel + "/" + newest + ".apk</url>"
                + "<desc>" + AccountEndpoints.escape(release.getProperty("desc", "")) + "</desc>"
                + "<class>" + release.getProperty("class", "0") + "</class>"
                + "<isforce>" + release.getProperty("isforce", "0") + "</isforce>"
                + "</current></android></root>";
        MakerServer.reply(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Numbers compared part by part, a missing part counting as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** The file, or its tail from a "Range: bytes=<start>-" request (206 with Content-Range). */
    private static void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            MakerServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long length = file.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        long start = range == null ? 0 : Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
        if (start >= length) {
            MakerServer.reply(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
