// Stand-in for Midetor's route server (not in this repo): the two endpoints that RouteCheck asks,
// /api/route-check and /api/zone-check, on the JDK's HTTP server, answering from a JSON file of
// reported incidents [{id, lon, lat, level, text}] and accepting one token.
// Start: see the README (arguments: port, token, incidents file).
package cc.midetor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RouteServer {

    /** How far from the line between a route's ends an incident still counts, in metres. */
    static final double ROUTE_M = 300;
    private static final double EARTH_M = 6_371_000;

    private final HttpServer http;

    private RouteServer(HttpServer http) {
        this.http = http;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: RouteServer PORT TOKEN INCIDENTS.json");
            System.exit(2);
        }
        JSONArray incidents = new JSONArray(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        RouteServer s = start(Integer.parseInt(args[0]), args[1], incidents);
        System.out.println("route server on 127.0.0.1:" + s.port());
    }

    /** Listens on 127.0.0.1 (port 0: any free one). */
    public static RouteServer start(int port, String token, JSONArray incidents) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/route-check", ex -> answer(ex, token, incidents, false));
        http.createContext("/api/zone-check", ex -> answer(ex, token, incidents, true));
        http.start();
        return new RouteServer(http);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static void answer(HttpExchange ex, String token, JSONArray incidents, boolean zone) throws IOException {
        int code;
        JSONObject out;
        try {
            if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("-check")) {
                code = 404;
                out = new JSONObject().put("error", "Нет такого запроса");
            } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("authorization"))) {
                code = 401;
                out = new JSONObject().put("error", "Неверный токен");
            } else {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                code = 200;
                out = zone
                    ? found(incidents, body.getJSONObject("at"), body.getJSONObject("at"), body.getDouble("radiusM"))
                    : found(incidents, body.getJSONObject("from"), body.getJSONObject("to"), ROUTE_M);
            }
        } catch (JSONException e) {
            code = 400;
            out = new JSONObject();
            try { out.put("error", "Неверный запрос"); } catch (JSONException ignored) {}
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("content-type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The incidents within `within` metres of the segment a–b (a point when a is b). */
    static JSONObject found(JSONArray incidents, JSONObject a, JSONObject b, double within) throws JSONException {
        List<JSONObject> hits = new ArrayList<>();
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < incidents.length(); i++) {
            JSONObject inc = incidents.getJSONObject(i);
            double d = distance(inc, a, b);
            if (d > within) continue;
            hits.add(inc);
            if (d < best) {
                best = d;
                nearest = inc;
            }
        }
        String level = nearest == null ? "clear" : nearest.getString("level");
        JSONArray ids = new JSONArray();
        List<String> texts = new ArrayList<>();
        for (JSONObject inc : hits) {
            if ("hard".equals(inc.getString("level"))) level = "hard";
            ids.put(inc.getString("id"));
            texts.add(inc.optString("text", inc.getString("level")));
        }
        return new JSONObject()
            .put("level", level)
            .put("text", hits.isEmpty() ? "Чисто" : String.join("; ", texts))
            .put("ids", ids)
            .put("spot", nearest == null ? JSONObject.NULL : nearest.getString("id"));
    }

    /** Metres from p to the segment a–b, on a plane tangent at a. */
    static double distance(JSONObject p, JSONObject a, JSONObject b) throws JSONException {
        double k = Math.cos(Math.toRadians(a.getDouble("lat")));
        double px = x(p, a, k), py = y(p, a), bx = x(b, a, k), by = y(b, a);
        double len = bx * bx + by * by;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len));
        return Math.hypot(px - t * bx, py - t * by);
    }

    private static double x(JSONObject p, JSONObject a, double k) throws JSONException {
        return Math.toRadians(p.getDouble("lon") - a.getDouble("lon")) * k * EARTH_M;
    }

    private static double y(JSONObject p, JSONObject a) throws JSONException {
        return Math.toRadians(p.getDouble("lat") - a.getDouble("lat")) * EARTH_M;
    }
}
