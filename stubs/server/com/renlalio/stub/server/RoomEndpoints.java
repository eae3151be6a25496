/*
 * Stand-in for the maker's server (see MakerServer): the customers' room files. Uploaded files are
 * data/rooms/<account>/<cid>/<room_id>/<file>; each customer's rooms (id, name, type, files) are
 * data/rooms/<account>/<cid>/rooms.json. Data migration reads them back: the room list as the app's
 * <cid>.list.xml (files uploaded, status 4) and each file.
 */
package com.renlalio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RoomEndpoints {

    static void register(final MakerServer server) {
        // POST multipart n, auth_token|p, cid, room_id, room_name, room_type, file -> the file kept
        // and listed in its room; <root> retcode 0, a bad token 401
        server.handle("/upload_image", exchange -> upload(server, exchange, "4"));
        server.handle("/upload_xtd", exchange -> upload(server, exchange, "1"));
        // GET /async/<account>/<cid>/<cid>.list.xml -> the room list; /async/<account>/<cid>/<room>/<file> -> the file
        server.handle("/async/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/async/".length());
            File file = new File(server.dataDir(), "rooms/" + path);
            String[] parts = path.split("/");
            if (parts.length == 3 && parts[2].equals(parts[1] + ".list.xml")) {
                AccountEndpoints.replyXml(exchange, 200, roomList(server, parts[0], parts[1]));
            } else if (!path.contains("..") && file.isFile()) {
                MakerServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                MakerServer.reply(exchange, 404, "text/plain", new byte[0]);
            }
        });
    }

    private static void upload(MakerServer server, HttpExchange exchange, String type) throws IOException {
        Map<String, String> fields = new HashMap<>();
        byte[] data = multipart(exchange, fields);
        if (!AccountEndpoints.authorized(server, fields)) {
            AccountEndpoints.replyXml(exchange, 401, "<root><retcode>401</retcode></root>");
            return;
        }
        String name = fields.get("filename");
        if (data == null || name == null || name.contains("/") || fields.get("room_id").contains("/")) {
            AccountEndpoints.replyXml(exchange, 200, "<root><retcode>1</retcode><retmsg>no file</retmsg></root>");
            return;
        }
        String customer = "rooms/" + fields.get("n") + "/" + fields.get("cid");
        synchronized (server) {
            File file = new File(server.dataDir(), customer + "/" + fields.get("room_id") + "/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            JsonArray rooms = CustomerEndpoints.list(server, customer + "/rooms");
            JsonObject room = null;
            for (JsonElement element : rooms) {
                if (element.getAsJsonObject().get("room_id").getAsString().equals(fields.get("room_id"))) {
                    room = element.getAsJsonObject();
                }
            }
            if (room == null) {
                room = new JsonObject();
                room.add("files", new JsonObject());
                rooms.add(room);
            }
            for (String key : new String[]{"room_id", "room_name", "room_type"}) {
                room.addProperty(key, fields.get(key));
            }
            room.getAsJsonObject("files").addProperty(name, type);
            CustomerEndpoints.save(server, customer + "/rooms", rooms);
        }
        AccountEndpoints.replyXml(exchange, 200, "<root><retcode>0</retcode></root>");
    }

    /** The app's room list XML of a customer's uploaded rooms; empty when none were uploaded. */
    private static String roomList(MakerServer server, String account, String cid) throws IOException {
        StringBuilder xml = new StringBuilder("<room_list customer_id=\"").append(AccountEndpoints.escape(cid))
                .append("\" version=\"1\"><report/>");
        for (JsonElement element : CustomerEndpoints.list(server, "rooms/" + account + "/" + cid + "/rooms")) {
            JsonObject room = element.getAsJsonObject();
            xml.append("<room>");
            for (String key : new String[]{"room_id", "room_name", "room_type"}) {
                AccountEndpoints.element(xml, key, room.get(key).getAsString());
            }
            xml.append("<room_status>1</room_status><resource>");
            for (Map.Entry<String, JsonElement> file : room.getAsJsonObject("files").entrySet()) {
                xml.append("<file type=\"").append(file.getValue().getAsString()).append("\" status=\"4\">")
                        .append(AccountEndpoints.escape(file.getKey())).append("</file>");
            }
            xml.append("</resource></room>");
        }
        return xml.append("</room_list>").toString();
    }

    /**
     * The text fields of a multipart/form-data body (UTF-8) into fields, the file part's name as
     * "filename"; returns the file part's bytes, or null without one.
     */
    private static byte[] multipart(HttpExchange exchange, Map<String, String> fields) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = MakerServer.body(exchange);
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        byte[] file = null;
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int next = text.indexOf(boundary, start + boundary.length());
            int headerEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = text.substring(start, headerEnd);
            String name = attribute(headers, "name");
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                fields.put("filename", new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                file = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return file;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        return at < 0 ? null : headers.substring(at + name.length() + 3, headers.indexOf('"', at + name.length() + 3));
    }
}
