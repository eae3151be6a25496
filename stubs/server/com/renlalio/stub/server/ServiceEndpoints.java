/*
 * Stand-in for the maker's server (see MakerServer): crash-log upload and the measuring tips.
 * Crash logs are kept as data/crashs/<user>/<n>.txt; the tips are data/measure_tips.json, a JSON
 * array of {id, catalog, url, status}.
 */
package com.renlalio.stub.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class ServiceEndpoints {

    static void register(final MakerServer server) {
        // POST u, ver, sys, log, cb (form) -> "SUCCESS" once kept, "FAIL" for an empty log
        server.handle("/upload_crashs", exchange -> {
            Map<String, String> params = MakerServer.params(exchange, MakerServer.body(exchange), StandardCharsets.UTF_8);
            String log = params.get("log");
            if (log == null || log.isEmpty()) {
                MakerServer.reply(exchange, 200, "text/plain", "FAIL".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File dir = new File(server.dataDir(), "crashs/" + params.get("u").replace("/", "_"));
            synchronized (server) {
                dir.mkdirs();
                String text = params.get("ver") + "\n" + params.get("sys") + "\n" + log;
                Files.write(new File(dir, dir.list().length + 1 + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
            }
            MakerServer.reply(exchange, 200, "text/plain", "SUCCESS".getBytes(StandardCharsets.UTF_8));
        });
        // GET ?action=measureSpecification -> {"retcode":0,"retdata":[tips]}; another action: retcode 1
        server.handle("/measure_tips", exchange -> {
            Map<String, String> params = MakerServer.params(exchange, null, StandardCharsets.UTF_8);
            File tips = new File(server.dataDir(), "measure_tips.json");
            String json;
            if ("measureSpecification".equals(params.get("action"))) {
                json = "{\"retcode\":0,\"retdata\":" + (tips.isFile()
                        ? new String(Files.readAllBytes(tips.toPath()), StandardCharsets.UTF_8) : "[]") + "}";
            } else {
                json = "{\"retcode\":1,\"retmsg\":\"unknown action\"}";
            }
            MakerServer.reply(exchange, 200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        });
    }
}
