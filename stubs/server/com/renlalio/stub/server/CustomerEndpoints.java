/*
 * Stand-in for the maker's server (see MakerServer): customers and orders. Each account's
 * customers are data/customers/<account>.json, a JSON array of objects keyed by the app's Customer
 * fields (cid, cname, ctel, csex, caddr, ctime, lctime0, loupan, gps, cstatus, username); customers
 * waiting to be pushed to a user are data/pushme/<user>.json (handed out once), a site's customers
 * data/sites/<site>.json, orders data/orders/<account>.json (an array of flat objects). Uploads are
 * kept under data/uploads/, customers marked "not dealt" in data/lost/<account>.json.
 */
package com.renlalio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomerEndpoints {

    static void register(final MakerServer server) {
        // GET n, auth_token|p, fn=cuslist, from=yd (GBK) -> <root> retcode 0 + <customer .../>*;
        // the account's status 3 (with retmsg) or 4 gives that retcode; a bad token 401
        server.handle("/customer", exchange -> {
            Map<String, String> params = MakerServer.params(exchange, null, AccountEndpoints.GBK);
            if (!AccountEndpoints.authorized(server, params)) {
                AccountEndpoints.replyXml(exchange, 401, "<root><retcode>401</retcode></root>");
                return;
            }
            Properties user = AccountEndpoints.user(server, params.get("n"));
            String status = user.getProperty("status", "0");
            if (!"cuslist".equals(params.get("fn"))) {
                status = "2";
                user.setProperty("retmsg", "unknown fn");
            }
            StringBuilder xml = new StringBuilder("<root><retcode>").append(status).append("</retcode>");
            if ("0".equals(status)) {
                for (JsonElement customer : list(server, "customers/" + params.get("n"))) {
                    xml.append(attributes("customer", customer.getAsJsonObject()));
                }
            } else {
                AccountEndpoints.element(xml, "retmsg", user.getProperty("retmsg", ""));
            }
            AccountEndpoints.replyXml(exchange, 200, xml.append("</root>").toString());
        });
        // POST n, auth_token|p, fn=cuslost, cid, cmt, reason, from=yd (GBK form) -> <root> retcode 0,
        // or 1 with retmsg for an unknown customer; a bad token 401
        server.handle("/delete_customer", exchange -> {
            Map<String, String> params = MakerServer.params(exchange, MakerServer.body(exchange), AccountEndpoints.GBK);
            if (!AccountEndpoints.authorized(server, params)) {
                AccountEndpoints.replyXml(exchange, 401, "<root><retcode>401</retcode></root>");
                return;
            }
            synchronized (server) {
                String name = "customers/" + params.get("n");
                JsonArray customers = list(server, name);
                JsonObject lost = null;
                for (JsonElement customer : customers) {
                    if (customer.getAsJsonObject().get("cid").getAsString().equals(params.get("cid"))) {
                        lost = customer.getAsJsonObject();
                    }
                }
                if (lost == null || !"cuslost".equals(params.get("fn"))) {
                    AccountEndpoints.replyXml(exchange, 200, "<root><retcode>1</retcode><retmsg>没有这个客户</retmsg></root>");
                    return;
                }
                customers.remove(lost);
                save(server, name, customers);
                lost.addProperty("reason", params.get("reason"));
                lost.addProperty("cmt", params.get("cmt"));
                JsonArray lostList = list(server, "lost/" + params.get("n"));
                lostList.add(lost);
                save(server, "lost/" + params.get("n"), lostList);
            }
            AccountEndpoints.replyXml(exchange, 200, "<root><retcode>0</retcode></root>");
        });
        // GET ?user -> <mobileapi> retcode SUCCESS + <interface><data .../>*</interface> (handed out once)
        server.handle("/push_me_customer", exchange -> {
            String user = MakerServer.params(exchange, null, StandardCharsets.UTF_8).get("user");
            JsonArray customers;
            synchronized (server) {
                customers = list(server, "pushme/" + user);
                new File(server.dataDir(), "pushme/" + user + ".json").delete();
            }
            replyMobileApi(exchange, customers);
        });
        // GET ?site -> <mobileapi> retcode SUCCESS + <interface><data .../>*</interface>
        server.handle("/site_customers", exchange -> {
            String site = MakerServer.params(exchange, null, StandardCharsets.UTF_8).get("site");
            replyMobileApi(exchange, list(server, "sites/" + site));
        });
        // POST ?token, body: <clientinfo .../> -> the customer joins the token's account with a new
        // cid; <mobileapi> retcode SUCCESS, interface: the stored <clientinfo client_id=.../> as text
        server.handle("/addtemp_yf", exchange -> {
            String body = new String(MakerServer.body(exchange), StandardCharsets.UTF_8);
            String token = MakerServer.params(exchange, null, StandardCharsets.UTF_8).get("token");
            String account = accountOfToken(server, token);
            if (account == null) {
                AccountEndpoints.replyXml(exchange, 401, "<mobileapi><retcode>FAIL</retcode></mobileapi>");
                return;
            }
            Matcher attribute = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(body);
            JsonObject customer = new JsonObject();
            while (attribute.find()) {
                customer.addProperty(attribute.group(1), attribute.group(2));
            }
            if (!customer.has("client_name")) {
                AccountEndpoints.replyXml(exchange, 200, "<mobileapi><retcode>FAIL</retcode><interface>no clientinfo</interface></mobileapi>");
                return;
            }
            String cid;
            synchronized (server) {
                JsonArray customers = list(server, "customers/" + account);
                cid = account + "-" + (customers.size() + 1);
                JsonObject stored = new JsonObject();
                stored.addProperty("cid", cid);
                String[][] fields = {{"cname", "client_name"}, {"ctel", "client_tel"}, {"csex", "client_sex"},
                        {"caddr", "client_addr"}, {"ctime", "visit_date"}, {"lctime0", "visit_time"},
                        {"loupan", "house"}, {"gps", "gps"}, {"cstatus", "status"}};
                for (String[] field : fields) {
                    stored.addProperty(field[0], customer.has(field[1]) ? customer.get(field[1]).getAsString() : "");
                }
                stored.addProperty("username", account);
                customers.add(stored);
                save(server, "customers/" + account, customers);
            }
            String clientInfo = body.substring(body.indexOf("<clientinfo")).replaceFirst("<clientinfo",
                    "<clientinfo client_id=\"" + cid + "\"");
            AccountEndpoints.replyXml(exchange, 200, "<mobileapi><retcode>SUCCESS</retcode><interface>"
                    + AccountEndpoints.escape(clientInfo) + "</interface></mobileapi>");
        });
        // POST text/xml: a customer's <clientinfo/> or a room's tag XML -> kept under uploads/
        server.handle("/upload_customer", exchange -> keepUpload(server, exchange, "customer"));
        server.handle("/upload_room_label", exchange -> keepUpload(server, exchange, "room_label"));
        // GET n, p (token), fn=l, from=yd (GBK) -> <list><order .../>*</list>, or <err>...</err>
        server.handle("/order", exchange -> {
            Map<String, String> params = MakerServer.params(exchange, null, AccountEndpoints.GBK);
            if (!AccountEndpoints.authorized(server, params) || !"l".equals(params.get("fn"))) {
                AccountEndpoints.replyXml(exchange, 200, "<err>没有权限</err>");
                return;
            }
            StringBuilder xml = new StringBuilder("<list>");
            for (JsonElement order : list(server, "orders/" + params.get("n"))) {
                xml.append(attributes("order", order.getAsJsonObject()));
            }
            AccountEndpoints.replyXml(exchange, 200, xml.append("</list>").toString());
        });
    }

    private static void replyMobileApi(HttpExchange exchange, JsonArray customers) throws IOException {
        StringBuilder xml = new StringBuilder("<mobileapi><retcode>SUCCESS</retcode>");
        if (customers.size() > 0) {
            xml.append("<interface>");
            for (JsonElement customer : customers) {
                xml.append(attributes("data", customer.getAsJsonObject()));
            }
            xml.append("</interface>");
        }
        AccountEndpoints.replyXml(exchange, 200, xml.append("</mobileapi>").toString());
    }

    private static void keepUpload(MakerServer server, HttpExchange exchange, String kind) throws IOException {
        byte[] body = MakerServer.body(exchange);
        String text = new String(body, StandardCharsets.UTF_8);
        if (!text.trim().startsWith("<")) {
            AccountEndpoints.replyXml(exchange, 200, "<root><retcode>1</retcode><retmsg>not XML</retmsg></root>");
            return;
        }
        synchronized (server) {
            File dir = new File(server.dataDir(), "uploads/" + kind);
            dir.mkdirs();
            Files.write(new File(dir, dir.list().length + 1 + ".xml").toPath(), body);
        }
        AccountEndpoints.replyXml(exchange, 200, "<root><retcode>0</retcode></root>");
    }

    /** The account whose session token this is, or null. */
    private static String accountOfToken(MakerServer server, String token) throws IOException {
        File[] users = new File(server.dataDir(), "users").listFiles();
        for (File file : users == null ? new File[0] : users) {
            Properties user = AccountEndpoints.load(file);
            if (token != null && !token.isEmpty() && token.equals(user.getProperty("tk"))) {
                return file.getName().replace(".properties", "");
            }
        }
        return null;
    }

    /** &lt;name key="value" .../&gt; of a flat JSON object. */
    private static String attributes(String name, JsonObject object) {
        StringBuilder xml = new StringBuilder("<").append(name);
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            xml.append(' ').append(field.getKey()).append("=\"")
                    .append(AccountEndpoints.escape(field.getValue().getAsString())).append('"');
        }
        return xml.append("/>").toString();
    }

    static JsonArray list(MakerServer server, String name) throws IOException {
        File file = new File(server.dataDir(), name + ".json");
        return file.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray() : new JsonArray();
    }

    static void save(MakerServer server, String name, JsonArray list) throws IOException {
        File file = new File(server.dataDir(), name + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
    }
}
