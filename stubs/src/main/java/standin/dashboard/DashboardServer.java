// Stand-in for the mod's web dashboard service (not the real service): a JSON-over-HTTP server on loopback that links game servers, keeps drafts put in through the console, serves the pending ones and records acknowledgements.
package standin.dashboard;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Routes (the game server's own calls carry {@code Authorization: Bearer <token>}):
 * POST /api/link, POST /api/servers/{id}/mods, GET /api/servers/{id}/drafts (pending only),
 * POST /api/servers/{id}/ack. Drafts ({@code config|shop|npcs|balances|addon/<id>}) are put in
 * through {@link #putDraft}.
 */
public final class DashboardServer {
    private static final Gson GSON = new Gson();

    /** A linked game server: its drafts by kind, what was acknowledged, and what it announced. */
    private static final class Linked {
        final String id = UUID.randomUUID().toString().substring(0, 8);
        final String token = UUID.randomUUID().toString();
        final String code = Long.toString(Math.abs(UUID.randomUUID().getLeastSignificantBits()) % 1_000_000L + 1_000_000L).substring(1);
        final Map<String, JsonObject> drafts = new LinkedHashMap<>();
        final Map<String, Long> acked = new LinkedHashMap<>();
        final JsonArray acknowledgements = new JsonArray();
        JsonObject announced = new JsonObject();
    }

    private final HttpServer http;
    private final Map<String, Linked> servers = new LinkedHashMap<>();
    private long lastStamp;

    private DashboardServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static DashboardServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        DashboardServer server = new DashboardServer(http);
        http.createContext("/api/", server::handle);
        http.start();
        return server;
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Puts a draft in for the server linked last, as a user would. */
    public synchronized long putDraft(String kind, String json) {
        Linked linked = last();
        if (linked == null) throw new IllegalArgumentException("no such linked server");
        JsonObject draft = JsonParser.parseString(json).getAsJsonObject();
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        draft.addProperty("updatedAt", lastStamp);
        linked.drafts.put(kind, draft);
        return lastStamp;
    }

    /** The user's view of the server linked last. */
    public synchronized JsonObject status() {
        Linked linked = last();
        if (linked == null) return null;
        JsonObject status = new JsonObject();
        status.addProperty("serverId", linked.id);
        status.addProperty("code", linked.code);
        status.add("announced", linked.announced);
        status.add("drafts", GSON.toJsonTree(linked.drafts));
        status.add("pending", pending(linked));
        status.add("acknowledgements", linked.acknowledgements);
        return status;
    }

    /** The server linked last; null when there is none. */
    private Linked last() {
        return servers.values().stream().reduce((a, b) -> b).orElse(null);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String[] parts = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (parts.length == 3 && parts[2].equals("link") && method.equals("POST")) {
                Linked linked = new Linked();
                linked.announced = in;
                servers.put(linked.id, linked);
                JsonObject out = new JsonObject();
                out.addProperty("serverId", linked.id);
                out.addProperty("token", linked.token);
                out.addProperty("code", linked.code);
                send(exchange, 200, out);
                return;
            }
            Linked linked = parts.length >= 4 && parts[2].equals("servers") ? servers.get(parts[3]) : null;
            if (linked == null) {
                send(exchange, 404, error("unknown server"));
                return;
            }
            String route = method + " " + String.join("/", List.of(parts).subList(4, parts.length));
            if (!("Bearer " + linked.token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("this server's link is not valid; link it again"));
            } else if (route.equals("POST mods")) {
                linked.announced = in;
                send(exchange, 200, new JsonObject());
            } else if (route.equals("GET drafts")) {
                send(exchange, 200, pending(linked));
            } else if (route.equals("POST ack")) {
                for (Map.Entry<String, JsonElement> entry : in.entrySet()) {
                    if (entry.getValue().isJsonObject()) {
                        entry.getValue().getAsJsonObject().entrySet().forEach(a -> linked.acked.merge("addon/" + a.getKey(), a.getValue().getAsLong(), Math::max));
                    } else {
                        linked.acked.merge(entry.getKey(), entry.getValue().getAsLong(), Math::max);
                    }
                }
                in.addProperty("at", Instant.now().toString());
                linked.acknowledgements.add(in);
                send(exchange, 200, new JsonObject());
            } else {
                send(exchange, 404, error("no route " + route));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("bad request: " + e.getMessage()));
        }
    }

    /** Drafts newer than what the server acknowledged, addon drafts grouped under "addons". */
    private static JsonObject pending(Linked linked) {
        JsonObject out = new JsonObject();
        JsonObject addons = new JsonObject();
        linked.drafts.forEach((kind, draft) -> {
            if (draft.get("updatedAt").getAsLong() <= linked.acked.getOrDefault(kind, 0L)) return;
            if (kind.startsWith("addon/")) addons.add(kind.substring(6), draft);
            else out.add(kind, draft);
        });
        if (!addons.isEmpty()) out.add("addons", addons);
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return out;
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
