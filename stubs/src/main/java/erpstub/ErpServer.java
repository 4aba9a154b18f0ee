// Stand-in for the external ERP (EAS) server of the receive form's EAS branch, on loopback.
// GET /rules answers the conversion rules it was started with: [{"number", "alias"}].
// POST /receive?rule=N with rows [{"entryid", "pobillno", "receiveqty"}] answers, per entryid,
// {"error": "", "billnumber": "EAS-RC-<pobillno>"} (one receipt per order), or an error text per row
// for an unknown rule.
package erpstub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ErpServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Starts the server on a free loopback port; rules maps each rule number to its alias. */
    public static HttpServer start(Map<String, String> rules) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rules", ex -> {
            List<Map<String, String>> list = new ArrayList<>();
            rules.forEach((number, alias) -> {
                Map<String, String> rule = new LinkedHashMap<>();
                rule.put("number", number);
                rule.put("alias", alias);
                list.add(rule);
            });
            answer(ex, JSON.writeValueAsString(list));
        });
        server.createContext("/receive", ex -> {
            String query = ex.getRequestURI().getQuery();
            String rule = query == null ? "" : query.replaceFirst("^rule=", "");
            Map<String, Map<String, String>> result = new LinkedHashMap<>();
            for (JsonNode row : JSON.readTree(ex.getRequestBody())) {
                Map<String, String> msg = new LinkedHashMap<>();
                boolean known = rules.containsKey(rule);
                msg.put("error", known ? "" : "unknown rule " + rule + " for " + row.path("pobillno").asText() + ";");
                msg.put("billnumber", known ? "EAS-RC-" + row.path("pobillno").asText() : "");
                result.put(row.path("entryid").asText(), msg);
            }
            answer(ex, JSON.writeValueAsString(result));
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
