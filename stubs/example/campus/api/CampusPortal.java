/*
 * Stand-in for the campus portal's HTTP API (http://api.campus.example/api/), which can't be had
 * here. It serves only what ServerManager calls, on 127.0.0.1, and keeps panics in memory. Every
 * answer is HTTP 200 with the envelope {"status": "<code>", "response": "<JSON text>"}.
 * Point the app at it with the system property staffpanic.portal = address().
 */
package example.campus.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CampusPortal {
    private final HttpServer server;
    private final List<JSONObject> panics = new ArrayList<>();

    //port 0 takes a free one
    public CampusPortal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public synchronized List<JSONObject> panics() {
        return new ArrayList<>(panics);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = readForm(exchange);
        JSONObject response = new JSONObject();
        String status = "200";
        try {
            if (path.equals("panic")) {
                String now = now();
                JSONObject panic = new JSONObject()
                        .put("uuid", UUID.randomUUID().toString())
                        .put("user_id", form.get("user_id"))
                        .put("full_name", form.get("full_name"))
                        .put("user_type", form.get("user_type"))
                        .put("panic_type", form.get("panic_type"))
                        .put("location", form.get("location"))
                        .put("status", 0)
                        .put("description", JSONObject.NULL)
                        .put("action_taken", JSONObject.NULL)
                        .put("created_at", now)
                        .put("updated_at", now);
                panics.add(panic);
                response.put("message", "Your panic has been sent")
                        .put("panic_uuid", panic.getString("uuid"))
                        .put("panic", panic.toString());
            } else if (path.equals("panic/update")) {
                JSONObject panic = find("uuid", form.get("uuid"));
                if (panic == null) {
                    status = "404";
                    response.put("message", "No such panic");
                } else {
                    panic.put("description", form.get("description"))
                            .put("location", form.get("location"))
                            .put("updated_at", now());
                    response.put("message", "Your panic description has been sent");
                }
            } else if (path.startsWith("panic/get/")) {
                String userId = path.substring("panic/get/".length());
                JSONArray found = new JSONArray();
                for (JSONObject panic : panics) {
                    if (userId.equals(panic.optString("user_id"))) {
                        found.put(panic);
                    }
                }
                if (found.length() == 0) {
                    status = "404";
                    response.put("message", "No panic found");
                }
                response.put("panics", found);
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = new JSONObject().put("status", status).put("response", response.toString())
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject find(String key, String value) {
        for (JSONObject panic : panics) {
            if (panic.optString(key).equals(value)) {
                return panic;
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
