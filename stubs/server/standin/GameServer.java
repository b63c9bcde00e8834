package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, which cannot be had here: a plain HTTP server on this machine's
 * loopback that answers the endpoints the SDK calls, each computed from the request and from what
 * it holds (the games and accounts it knows, the sessions and orders it made). The SDK reaches it
 * through the setting {@link #SERVER_PROPERTY}, which points every request's host at it.
 */
public class GameServer {
    public static final String SERVER_PROPERTY = "m4399.operate.server";

    /** One endpoint: the answer to a request, a JSON object, raw bytes, or null for "not found". */
    public interface Endpoint {
        Object handle(Request request) throws JSONException;
    }

    /** A request as the endpoints see it: its path, method, its query and form parameters, and its body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Request(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        public String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        /** The device description the SDK sends as "device", as JSON. */
        public JSONObject device() {
            try {
                return new JSONObject(param("device"));
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    /** What the server holds; the endpoint groups read and change it. */
    public final State state = new State();
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final HttpServer http;

    public GameServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        ConfigEndpoints.register(this);
        StatsEndpoints.register(this);
        UpgradeEndpoints.register(this);
        AntiEndpoints.register(this);
        FeatureEndpoints.register(this);
        FacadeEndpoints.register(this);
        BallEndpoints.register(this);
        PayEndpoints.register(this);
        CouponEndpoints.register(this);
        AccountEndpoints.register(this);
    }

    /** Starts the server and points the SDK at it. */
    public static GameServer start() throws IOException {
        GameServer server = new GameServer();
        server.http.start();
        System.setProperty(SERVER_PROPERTY, server.baseUrl());
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        System.clearProperty(SERVER_PROPERTY);
    }

    /**
     * Several groups may register one path (code hosts share paths): the later endpoint answers
     * first, and where it answers null ("not mine") the earlier one answers.
     */
    public void register(String path, final Endpoint endpoint) {
        final Endpoint earlier = endpoints.get(path);
        endpoints.put(path, earlier == null ? endpoint : request -> {
            Object answer = endpoint.handle(request);
            return answer != null ? answer : earlier.handle(request);
        });
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (!text.startsWith("{")) {
            parseForm(text, params);
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, text);

        Endpoint endpoint = endpoints.get(request.path);
        Object answer;
        try {
            answer = endpoint == null ? null : endpoint.handle(request);
        } catch (Exception e) {
            answer = error(500, String.valueOf(e));
        }
        byte[] body;
        String type;
        int status = 200;
        if (answer instanceof byte[]) {
            body = (byte[]) answer;
            type = "application/octet-stream";
        } else {
            if (answer == null) {
                status = 404;
                answer = error(404, "no such endpoint: " + request.path);
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=UTF-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(request.method)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** A JSON answer with the SDK's success code 200 and the given result. */
    public static JSONObject ok(Object result) {
        try {
            return new JSONObject().put("code", 200).put("message", "success").put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON answer with a failure code and message. */
    public static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
