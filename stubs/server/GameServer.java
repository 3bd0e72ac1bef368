// Stands in for the game's server: HTTPS on 127.0.0.1, form-encoded POSTs in, JSON out, from a small in-memory game state.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer {
    public static final int PORT = 8443;
    private static final String PASSWORD = "changeit";
    private static HttpsServer server;
    private static ExecutorService workers;
    public static GameState state;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("[server] listening on https://127.0.0.1:" + server.getAddress().getPort() + ", its websocket on wss://127.0.0.1:" + (server.getAddress().getPort() + 1));
    }

    public static void start() throws Exception {
        start(PORT);
    }

    /** Starts the stand-in with a fresh game state; the key store is stubs/server/server.p12 or -Dserver.keystore. */
    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        MediaHost.start();
        state = new GameState();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "stubs/server/server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", GameServer::handle);
        SideRoutes.register(server);
        workers = Executors.newCachedThreadPool();
        server.setExecutor(workers);
        server.start();
        PushSocket.listen(port + 1, ssl);
    }

    public static synchronized void stop() {
        MediaHost.stop();
        if (server == null) return;
        PushSocket.shut();
        server.stop(0);
        workers.shutdownNow();
        server = null;
    }

    /** One request: form (or JSON) parameters, Bearer token, a handler from the table, a JSON object back. */
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, List<String>> params = type != null && type.startsWith("application/json") ? json(body) : form(body);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println("[server] " + exchange.getRequestMethod() + " " + path + " " + params);
        Request request = new Request(path, params, auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
        int status = 200;
        JsonElement answer;
        try {
            Routes.Handler handler = Routes.TABLE.get(path);
            if (handler == null) throw new Failure(404, "Unknown path " + path);
            synchronized (state) {
                if (!open(path)) request.me(state);
                answer = handler.handle(request, state);
            }
        } catch (Failure f) {
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("exception", f.getMessage());
            error.addProperty("expired", f.status == 401);
            answer = error;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("exception", "Server error: " + e);
            error.addProperty("expired", false);
            answer = error;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The calls the client makes without a session (server.md §1.2); every other call needs a known Bearer token. */
    private static boolean open(String path) {
        return path.equals("game/login/oauth") || path.equals("game/login/get_ataid_login_methods") || path.startsWith("game/metrics/")
                || path.startsWith("game/registration/") && !path.endsWith("delete_game_user")
                || path.equals("game/cross_promo/get_cross_promos") || path.startsWith("game/link/");
    }

    static Map<String, List<String>> form(String body) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static Map<String, List<String>> json(String body) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (body.isEmpty()) return params;
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
            params.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(e.getValue().toString());
        }
        return params;
    }

    /** A failure the client reads: the status, and the text it shows. 401 marks the session expired. */
    public static final class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The parameters of one call and the player its token belongs to. */
    public static final class Request {
        final String path;
        final Map<String, List<String>> params;
        final String token;

        Request(String path, Map<String, List<String>> params, String token) {
            this.path = path;
            this.params = params;
            this.token = token;
        }

        String str(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String str(String key, String fallback) {
            String value = str(key);
            return value == null || value.isEmpty() ? fallback : value;
        }

        int num(String key) {
            return (int) lng(key);
        }

        long lng(String key) {
            String value = str(key);
            if (value == null || value.isEmpty()) return 0;
            return (long) Double.parseDouble(value);
        }

        boolean bool(String key) {
            String value = str(key, "false");
            return value.equalsIgnoreCase("true") || value.equals("1");
        }

        List<Integer> nums(String key) {
            List<Integer> list = new ArrayList<>();
            for (String v : params.getOrDefault(key, new ArrayList<>())) {
                if (v != null && !v.isEmpty()) list.add(Integer.valueOf(v));
            }
            return list;
        }

        /** The player of the Bearer token; without a known token the session is over. */
        GameState.Player me(GameState state) {
            GameState.Player p = state.byToken(token);
            if (p == null) throw new Failure(401, "Your session has expired. Please log in again.");
            return p;
        }
    }
}
