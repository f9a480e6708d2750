/*
 * Stand-in of the pool's servers (REST backend, Socket.IO feeds, chat, WebSocket rate and pool
 * feeds): they can't be had here and would outgrow all their callers, so this plain stand-in lets
 * the app's code run. It keeps its state in memory, seeded from the files of stubs/data (each
 * file's content under its base name), and answers from that state and the request.
 * Ports: REST BASE, Socket.IO /sioweb BASE+1, /ccsio BASE+2, chat BASE+3, rates WebSocket BASE+4,
 * pool WebSocket BASE+5 (see com.valvomex.app.Hosts).
 */
package com.valvomex.standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class StandInServer {

    public static final int DEFAULT_PORT = 18480;

    /** Answers one HTTP request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) query.put(decode(pair), "");
                    else query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }

        private static String decode(String s) throws IOException {
            return URLDecoder.decode(s, "UTF-8");
        }

        /** The body as a JSON object (an empty one when there is no body). */
        public JsonObject json() {
            if (body.trim().isEmpty()) return new JsonObject();
            return new JsonParser().parse(body).getAsJsonObject();
        }

        /** The "token" header without its "Bearer " prefix, or "". */
        public String token() {
            String t = headers.get("token");
            if (t == null) return "";
            return t.startsWith("Bearer ") ? t.substring(7) : t;
        }
    }

    public static class Response {
        public final int status;
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Response json(int status, JsonElement body) {
            return new Response(status, body.toString());
        }

        public static Response ok(JsonElement body) {
            return json(200, body);
        }

        /** {"message": text} with the given status. */
        public static Response error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("message", message);
            return json(status, o);
        }
    }

    private static class Route {
        final String method;
        final String path;
        final boolean prefix;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.prefix = path.endsWith("*");
            this.path = prefix ? path.substring(0, path.length() - 1) : path;
            this.handler = handler;
        }

        boolean matches(String m, String p) {
            return (method.equals("*") || method.equals(m)) && (prefix ? p.startsWith(path) : p.equals(path));
        }
    }

    public final Gson gson = new Gson();
    public final int port;
    public final File dataDir;
    public final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);

    /** The state: each data file's JSON under its base name ("users" for users.json). */
    public volatile JsonObject data;

    private final List<Route> routes = new ArrayList<>();
    private final List<Runnable> resetHooks = new ArrayList<>();
    private HttpServer http;
    public final SocketIOServer sioweb;
    public final SocketIOServer ccsio;
    public final SocketIOServer chat;
    public final WsFeed rates;
    public final WsFeed pool;

    public StandInServer(int port, File dataDir) throws IOException {
        this.port = port;
        this.dataDir = dataDir;
        loadData();
        sioweb = socketIo(port + 1, "/sioweb");
        ccsio = socketIo(port + 2, "/ccsio");
        chat = socketIo(port + 3, "/socket.io");
        rates = new WsFeed(port + 4);
        pool = new WsFeed(port + 5);
        route("POST", "/standin/reset", r -> {
            reset();
            return Response.ok(new JsonObject());
        });
        route("GET", "/api/2.5/pool/mobile-config", r -> Response.ok(data.get("coins")));
        AuthRoutes.register(this);
        MainRoutes.register(this);
        DashboardRoutes.register(this);
        WithdrawRoutes.register(this);
        CalculatorRoutes.register(this);
        ChatRoutes.register(this);
        SupportRoutes.register(this);
        PoolRoutes.register(this);
        ContractRoutes.register(this);
    }

    private static SocketIOServer socketIo(int port, String context) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setContext(context);
        config.getSocketConfig().setReuseAddress(true);
        return new SocketIOServer(config);
    }

    /** Adds a REST route; a path ending in "*" matches every path with that prefix. */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    /** Runs after the seed data is reloaded by POST /standin/reset. */
    public void onReset(Runnable hook) {
        resetHooks.add(hook);
    }

    public synchronized void reset() throws IOException {
        loadData();
        for (Runnable hook : resetHooks) hook.run();
    }

    private void loadData() throws IOException {
        JsonObject d = new JsonObject();
        File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) throw new IOException("no data folder " + dataDir);
        Arrays.sort(files);
        for (File f : files) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            d.add(f.getName().replace(".json", ""), new JsonParser().parse(text));
        }
        data = d;
    }

    /** The user of users.json whose "token" is the given one, or null. */
    public JsonObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.has("token") && token.equals(user.get("token").getAsString())) return user;
        }
        return null;
    }

    /** The user of users.json with the given email, or null. */
    public JsonObject userByEmail(String email) {
        if (email == null) return null;
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (email.equalsIgnoreCase(user.get("email").getAsString())) return user;
        }
        return null;
    }

    /** The user's entry in the data file's object keyed by email ({} added when missing). */
    public JsonObject userData(String file, JsonObject user) {
        JsonObject all = data.getAsJsonObject(file);
        String email = user.get("email").getAsString();
        if (!all.has(email)) all.add(email, new JsonObject());
        return all.getAsJsonObject(email);
    }

    public JsonArray array(String file) {
        return data.getAsJsonArray(file);
    }

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.createContext("/", this::serve);
        http.start();
        sioweb.start();
        ccsio.start();
        chat.start();
        rates.start();
        pool.start();
    }

    public void stop() {
        try {
            http.stop(0);
            sioweb.stop();
            ccsio.stop();
            chat.stop();
            rates.stop(500);
            pool.stop(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        timer.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            Route route = null;
            for (Route r : routes) {
                if (r.matches(request.method, request.path)) {
                    route = r;
                    break;
                }
            }
            synchronized (this) {
                response = route == null ? Response.error(404, "not found: " + request.path) : route.handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, String.valueOf(e));
        }
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len; (len = in.read(buffer)) != -1; ) out.write(buffer, 0, len);
        return out.toByteArray();
    }

    /**
     * java StandInServer [PORT] [--watch-stdin]: serves until killed (or, with --watch-stdin, until
     * its standard input closes, so it ends with the test run that started it).
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(System.getProperty("standin.data", "stubs/data"));
        StandInServer server = new StandInServer(port, dataDir);
        server.start();
        System.out.println("stand-in ready on 127.0.0.1:" + port);
        System.out.flush();
        if (Arrays.asList(args).contains("--watch-stdin")) {
            while (System.in.read() != -1) {
                // the parent keeps the pipe open while it runs
            }
            server.stop();
            System.exit(0);
        }
    }
}
