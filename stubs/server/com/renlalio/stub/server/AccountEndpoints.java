/*
 * Stand-in for the maker's server (see MakerServer): the account endpoints, login, push
 * register/unregister and the head photo. Accounts are data/users/<account>.properties (UTF-8):
 * password, nm, brd, shopname, priv, tel, the session token tk (made at login), status and retmsg
 * (the customer list's retcode 3/4, see CustomerEndpoints), and setting.<NAME>=<value> entries,
 * the server settings sent with the login reply.
 */
package com.renlalio.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class AccountEndpoints {

    static final Charset GBK = Charset.forName("GBK");

    static void register(final MakerServer server) {
        // POST n, p (password), from=yd (GBK form) -> <root> retcode 0 + body + resources, or retcode 1
        server.handle("/yf_login", exchange -> {
            Map<String, String> params = MakerServer.params(exchange, MakerServer.body(exchange), GBK);
            String account = params.get("n");
            Properties user = user(server, account);
            if (user == null || !user.getProperty("password", "").equals(params.get("p"))) {
                replyXml(exchange, 200, "<root><retcode>1</retcode><retmsg>用户名或密码错误</retmsg></root>");
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            user.setProperty("tk", token);
            saveUser(server, account, user);
            StringBuilder xml = new StringBuilder("<root><retcode>0</retcode><body>");
            element(xml, "cid", account);
            element(xml, "tk", token);
            for (String key : new String[]{"nm", "brd", "shopname", "priv", "tel"}) {
                element(xml, key, user.getProperty(key, ""));
            }
            xml.append("</body><resources>");
            for (String key : user.stringPropertyNames()) {
                if (key.startsWith("setting.")) {
                    xml.append("<string name=\"").append(escape(key.substring(8))).append("\">")
                            .append(escape(user.getProperty(key))).append("</string>");
                }
            }
            replyXml(exchange, 200, xml.append("</resources></root>").toString());
        });
        // POST ?nm&brand&user&token&notiUserId&channel&version&manufacturer&model&badge -> kept in push/<user>.properties
        server.handle("/push_regist", exchange -> {
            Map<String, String> params = MakerServer.params(exchange, MakerServer.body(exchange), StandardCharsets.UTF_8);
            Properties user = user(server, params.get("user"));
            if (user == null || !user.getProperty("tk", "").equals(params.get("token"))) {
                replyXml(exchange, 401, "<root><retcode>401</retcode></root>");
                return;
            }
            Properties registration = new Properties();
            registration.putAll(params);
            store(registration, new File(server.dataDir(), "push/" + params.get("user") + ".properties"));
            replyXml(exchange, 200, "<root><retcode>0</retcode></root>");
        });
        // POST ?user&notiUserId -> the registration of that user and id is dropped
        server.handle("/web_notice_unregister_ip1", exchange -> {
            Map<String, String> params = MakerServer.params(exchange, MakerServer.body(exchange), StandardCharsets.UTF_8);
            File file = new File(server.dataDir(), "push/" + params.get("user") + ".properties");
            Properties registration = load(file);
            boolean known = registration != null
                    && registration.getProperty("notiUserId", "").equals(params.get("notiUserId"));
            if (known) {
                file.delete();
            }
            replyXml(exchange, 200, "<root><retcode>" + (known ? 0 : 1) + "</retcode></root>");
        });
        // POST ?n&p (token), body: the image -> heads/<n>
        server.handle("/upload_head", exchange -> {
            byte[] body = MakerServer.body(exchange);
            Map<String, String> params = MakerServer.params(exchange, null, StandardCharsets.UTF_8);
            if (!authorized(server, params)) {
                replyXml(exchange, 401, "<root><retcode>401</retcode></root>");
                return;
            }
            File head = new File(server.dataDir(), "heads/" + params.get("n"));
            head.getParentFile().mkdirs();
            Files.write(head.toPath(), body);
            replyXml(exchange, 200, "<root><retcode>0</retcode></root>");
        });
        // GET ?n -> the image uploaded last, or 404
        server.handle("/requst_head", exchange -> {
            Map<String, String> params = MakerServer.params(exchange, null, StandardCharsets.UTF_8);
            File head = new File(server.dataDir(), "heads/" + params.get("n"));
            if (head.isFile()) {
                MakerServer.reply(exchange, 200, "image/jpeg", Files.readAllBytes(head.toPath()));
            } else {
                MakerServer.reply(exchange, 404, "text/plain", new byte[0]);
            }
        });
    }

    /** The account's properties, or null when there is none. */
    static Properties user(MakerServer server, String account) throws IOException {
        if (account == null || account.isEmpty() || account.contains("/")) {
            return null;
        }
        return load(new File(server.dataDir(), "users/" + account + ".properties"));
    }

    static void saveUser(MakerServer server, String account, Properties user) throws IOException {
        store(user, new File(server.dataDir(), "users/" + account + ".properties"));
    }

    /** n names an account whose session token is auth_token or p. */
    static boolean authorized(MakerServer server, Map<String, String> params) throws IOException {
        Properties user = user(server, params.get("n"));
        String token = params.containsKey("auth_token") ? params.get("auth_token") : params.get("p");
        return user != null && !user.getProperty("tk", "").isEmpty() && user.getProperty("tk").equals(token);
    }

    static Properties load(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        return properties;
    }

    static synchronized void store(Properties properties, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(out, null);
        }
    }

    static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void replyXml(HttpExchange exchange, int status, String xml) throws IOException {
        MakerServer.reply(exchange, status, "text/xml;charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
