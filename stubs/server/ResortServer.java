/*
 * A small working replacement for the resort's server, which is not to be had here. It answers
 * every host the app calls (HttpClient sends everything here when the system property
 * "resort.server" names it). GET requests without a route are answered from the JSON files under
 * data/ (the URL's path plus ".json", with an ETag, and 304 for a matching If-None-Match); routes
 * keep state and compute their answers from those files and what is posted to them. Each area of
 * the app adds its routes in its own <Area>Routes class with a static register(ResortServer).
 *
 * Run: java -cp target/classes server.ResortServer [port] [data folder]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResortServer {
    /** An answer to one request. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    /** What was asked: the method, the path (no query), the query and form values, the body. */
    public static final class Request {
        public String method, path, body, token;
        public final Map<String, String> params = new HashMap<>(), headers = new HashMap<>();
    }

    /** A status, a content type and a body. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, String json) {
            return new Reply(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, String message) {
            return json(status, "{\"error\":" + TicketRoutes.Json.write(message) + "}");
        }
    }

    private static final String[] AREAS = { "LiftsRoutes", "ConditionsRoutes", "WebRoutes", "TicketRoutes",
            "AccountRoutes", "LeaderboardRoutes", "TrackingRoutes", "PushRoutes" };

    public final File dataDir;
    /** The resort's time zone (the configuration's "timeZone"): its days are the resort's days. */
    public final ZoneId zone;
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The accounts (the leaderboard's users) by uid, and the user tokens (token to uid); AccountRoutes keeps them. */
    public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    public final Map<String, String> userTokens = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private HttpServer http;

    public ResortServer(File dataDir) {
        this.dataDir = dataDir;
        try {
            Matcher m = Pattern.compile("\"timeZone\"\\s*:\\s*\"([^\"]+)\"").matcher(String.valueOf(data("api/v1/config.json")));
            zone = m.find() ? ZoneId.of(m.group(1)) : ZoneId.systemDefault();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        route("POST /api/v1/token", request -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            String expiration = OffsetDateTime.now(ZoneOffset.UTC).plusDays(1).withNano(0).toString();
            return Reply.json(200, "{\"token\":\"" + token + "\",\"expiration\":\"" + expiration + "\"}");
        });
        for (String area : AREAS) {
            try {
                Class.forName("server." + area).getMethod("register", ResortServer.class).invoke(null, this);
            } catch (ClassNotFoundException e) {
                // That area adds no routes.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Today at the resort. */
    public LocalDate today() { return LocalDate.now(zone); }

    /** Adds a route for "METHOD /path"; a path ending in "/*" also takes every path below it. */
    public void route(String methodAndPath, Route route) { routes.put(methodAndPath, route); }

    /** Whether the request carries a token this server gave out. */
    public boolean authorized(Request request) { return request.token != null && tokens.contains(request.token); }

    /** The text of a data file (a path under the data folder), or null. */
    public String data(String path) throws IOException {
        File file = new File(dataDir, path);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    public ResortServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private Route find(String method, String path) {
        Route route = routes.get(method + " " + path);
        for (String key = path; route == null && key.lastIndexOf('/') > 0; ) {
            key = key.substring(0, key.lastIndexOf('/'));
            route = routes.get(method + " " + key + "/*");
        }
        return route;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
            String auth = request.headers.get("authorization");
            if (auth != null && auth.startsWith("Bearer ")) request.token = auth.substring(7);
            parse(exchange.getRequestURI().getRawQuery(), request.params);
            request.body = read(exchange.getRequestBody());
            String type = request.headers.get("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(request.body, request.params);
            Route route = find(request.method, request.path);
            reply = route != null ? route.handle(request) : file(request);
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.status == 200 && reply.body.length > 0) {
            String etag = etag(reply.body);
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A GET answered from the data file for its path. */
    private Reply file(Request request) throws IOException {
        if (!"GET".equals(request.method)) return Reply.error(404, "no route");
        File file = new File(dataDir, request.path.substring(1) + ".json");
        if (!file.isFile()) file = new File(dataDir, request.path.substring(1));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) return Reply.error(404, "not found");
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file.toPath()));
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String etag(byte[] body) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(body);
            StringBuilder sb = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", hash[i]));
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        new ResortServer(data).start(port);
        System.out.println("Resort server on http://127.0.0.1:" + port + " with data from " + data);
    }
}
