/*
 * Stand-in for the pan-tilt head's cloud (see MakerServer): the IP lookup by MAC, the Aliyun OSS
 * bucket "measure" the measure files are put into (path-style, as the OSS SDK sends to an IP
 * endpoint), the cloud measure API (connect, measuring, processing, upload_draw_file, and command,
 * the remote operator's side) and the remote control WebSocket on 127.0.0.1:18091 (OkHttp's
 * MockWebServer, which the JDK server cannot be). Its data:
 *   yuntai/devices.txt             lines "<mac> <ip>", the heads the IP lookup knows
 *   oss/<object>                   the objects put into the bucket
 *   yuntai/tokens.properties       token = the user name it was given to
 *   yuntai/tasks/<id>.properties   a measure task: token, mac, file (the photos' URL), sketch
 *   yuntai/tasks/<id>.log          the head's lines that reached the task over the WebSocket
 */
package com.renlalio.stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class YunTaiEndpoints {

    /** The port of the remote control WebSocket (the setting url_cloud_socket). */
    public static final int WEBSOCKET_PORT = 18091;

    static void register(final MakerServer server) throws IOException {
        // GET ?mac= -> {"success":true,"ip":…}, or {"success":false,"msg":…} for an unknown head
        server.handle("/yuntai_ip", exchange -> {
            String mac = MakerServer.params(exchange, null, StandardCharsets.UTF_8).get("mac");
            JsonObject json = new JsonObject();
            File devices = new File(server.dataDir(), "yuntai/devices.txt");
            for (String line : devices.isFile() ? Files.readAllLines(devices.toPath()) : Collections.<String>emptyList()) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && parts[0].equalsIgnoreCase(mac)) {
                    json.addProperty("ip", parts[1]);
                }
            }
            json.addProperty("success", json.has("ip"));
            if (!json.has("ip")) {
                json.addProperty("msg", "设备未注册：" + mac);
            }
            replyJson(exchange, json);
        });
        // PUT /measure/<object> with an OSS Authorization header -> kept as oss/<object>
        server.handle("/measure/", exchange -> {
            byte[] data = MakerServer.body(exchange);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String name = exchange.getRequestURI().getPath().substring("/measure/".length());
            // Any Authorization header that starts with "OSS " is accepted without checking its
            // signature, and an object key containing "/" is refused with an empty 403. Aliyun OSS
            // differs on each point: it verifies the signature, allows "/" in object keys, and
            // answers errors with an XML error body.
            if (!"PUT".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("OSS ")
                    || name.isEmpty() || name.contains("/")) {
                MakerServer.reply(exchange, 403, "application/xml", new byte[0]);
                return;
            }
            File file = new File(server.dataDir(), "oss/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            // The ETag here is the name-based UUID of the data (UUID.nameUUIDFromBytes). For a
            // simple put, OSS returns the upper-case hex MD5 of the object instead.
            exchange.getResponseHeaders().set("ETag", "\"" + UUID.nameUUIDFromBytes(data) + "\"");
            MakerServer.reply(exchange, 200, "application/xml", new byte[0]);
        });
        // POST appid, appsecret, username -> {"status":1,"token":…}
        server.handle("/cloud_measure/connect", exchange -> {
            Map<String, String> params = form(exchange);
            String username = params.get("username");
            if (empty(params.get("appid")) || empty(params.get("appsecret")) || empty(username)) {
                replyJson(exchange, status(0, "参数不全"));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            synchronized (server) {
                File file = new File(server.dataDir(), "yuntai/tokens.properties");
                Properties tokens = file.isFile() ? AccountEndpoints.load(file) : new Properties();
                tokens.setProperty(token, username);
                AccountEndpoints.store(tokens, file);
            }
            JsonObject json = status(1, null);
            json.addProperty("token", token);
            replyJson(exchange, json);
        });
        // POST token -> a new task: {"status":1,"id":…}
        server.handle("/cloud_measure/measuring", exchange -> {
            String token = form(exchange).get("token");
            Properties tokens = AccountEndpoints.load(new File(server.dataDir(), "yuntai/tokens.properties"));
            if (empty(token) || tokens == null || !tokens.containsKey(token)) {
                replyJson(exchange, status(0, "token无效"));
                return;
            }
            String id;
            synchronized (server) {
                File dir = new File(server.dataDir(), "yuntai/tasks");
                dir.mkdirs();
                id = String.valueOf(dir.list((folder, name) -> name.endsWith(".properties")).length + 1);
                Properties task = new Properties();
                task.setProperty("token", token);
                AccountEndpoints.store(task, new File(dir, id + ".properties"));
            }
            JsonObject json = status(1, null);
            json.addProperty("id", id);
            replyJson(exchange, json);
        });
        // POST token, id, file (the photos' zip in the bucket), mac -> {"status":1}
        server.handle("/cloud_measure/processing", exchange -> updateTask(server, exchange, "file", "mac"));
        // POST id, token, file (the sketch in the bucket) -> {"status":1}
        server.handle("/cloud_measure/upload_draw_file", exchange -> updateTask(server, exchange, "sketch", null));

        // The remote control: a head's session opens with "init" for its task (msg.to) and its
        // token and gets the heartbeat config; "cmd" messages carry the head's lines (kept in the
        // task's log); "ping" gets "pong".
        final Map<String, WebSocket> sessions = new ConcurrentHashMap<>();
        MockWebServer sockets = new MockWebServer();
        sockets.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        if ("ping".equals(text)) {
                            socket.send("pong");
                            return;
                        }
                        try {
                            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                            JsonObject msg = message.getAsJsonObject("msg");
                            String id = msg.get("to").getAsString();
                            Properties task = task(server, id);
                            if (task == null || !task.getProperty("token").equals(message.get("token").getAsString())) {
                                socket.close(4001, "unknown task or token");
                            } else if ("init".equals(message.get("action").getAsString())) {
                                sessions.put(id, socket);
                                socket.send("{\"config\":{\"hb\":1,\"hbInterval\":30}}");
                            } else if ("cmd".equals(message.get("action").getAsString())) {
                                Files.write(new File(server.dataDir(), "yuntai/tasks/" + id + ".log").toPath(),
                                        (msg.get("data").getAsString() + "\n").getBytes(StandardCharsets.UTF_8),
                                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                            }
                        } catch (RuntimeException | IOException e) {
                            socket.close(4000, "bad message");
                        }
                    }

                    @Override
                    public void onClosing(WebSocket socket, int code, String reason) {
                        sessions.values().remove(socket);
                        socket.close(code, null);
                    }

                    @Override
                    public void onFailure(WebSocket socket, Throwable t, Response response) {
                        sessions.values().remove(socket);
                    }
                });
            }
        });
        sockets.start(InetAddress.getByName("127.0.0.1"), WEBSOCKET_PORT);
        // POST token, id, data (the remote operator's side) -> data sent to the task's head as
        // {"data":…}: {"status":1}, or status 0 when its session is not open
        server.handle("/cloud_measure/command", exchange -> {
            Map<String, String> params = form(exchange);
            Properties task = task(server, params.get("id"));
            WebSocket socket = sessions.get(String.valueOf(params.get("id")));
            if (task == null || !task.getProperty("token").equals(params.get("token"))) {
                replyJson(exchange, status(0, "token无效"));
            } else if (socket == null) {
                replyJson(exchange, status(0, "设备未连接"));
            } else {
                JsonObject data = new JsonObject();
                data.addProperty("data", params.get("data"));
                socket.send(data.toString());
                replyJson(exchange, status(1, null));
            }
        });
    }

    /**
     * Stores the form's file, which must name an object in the bucket, as key of the task id whose
     * token the form gives (and the form's extraKey as it is).
     */
    private static void updateTask(MakerServer server, HttpExchange exchange, String key, String extraKey)
            throws IOException {
        Map<String, String> params = form(exchange);
        String url = params.get("file");
        Properties task = task(server, params.get("id"));
        if (task == null || !task.getProperty("token").equals(params.get("token"))) {
            replyJson(exchange, status(0, "token无效"));
            return;
        }
        if (empty(url) || !new File(server.dataDir(), "oss/" + url.substring(url.lastIndexOf('/') + 1)).isFile()) {
            replyJson(exchange, status(0, "文件不存在：" + url));
            return;
        }
        task.setProperty(key, url);
        if (extraKey != null) {
            task.setProperty(extraKey, String.valueOf(params.get(extraKey)));
        }
        AccountEndpoints.store(task, new File(server.dataDir(), "yuntai/tasks/" + params.get("id") + ".properties"));
        replyJson(exchange, status(1, null));
    }

    private static Properties task(MakerServer server, String id) throws IOException {
        if (empty(id) || id.contains("/")) {
            return null;
        }
        return AccountEndpoints.load(new File(server.dataDir(), "yuntai/tasks/" + id + ".properties"));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return MakerServer.params(exchange, MakerServer.body(exchange), StandardCharsets.UTF_8);
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    private static JsonObject status(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        if (message != null) {
            json.addProperty("message", message);
        }
        return json;
    }

    private static void replyJson(HttpExchange exchange, JsonObject json) throws IOException {
        MakerServer.reply(exchange, 200, "application/json;charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
