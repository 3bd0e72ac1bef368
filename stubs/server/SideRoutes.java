// Stands in for the support-ticket backend (Helpfish API) and the in-tree ad SDK's ad server, beside the game server.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class SideRoutes {
    private SideRoutes() {
    }

    static void register(HttpServer server) {
        server.createContext("/helpfish/tickets", SideRoutes::tickets);
        server.createContext("/m/v1/ad", SideRoutes::ad);
    }

    /** GET lists the tickets of the Product-User-Id with their messages; POST opens one whose first message is the form's "message". */
    private static void tickets(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long userId = Long.parseLong(exchange.getRequestHeaders().getFirst("Product-User-Id"));
        JsonElement answer;
        synchronized (GameServer.state) {
            GameState state = GameServer.state;
            JsonArray mine = state.tickets.computeIfAbsent(userId, id -> new JsonArray());
            if (exchange.getRequestMethod().equals("POST")) {
                answer = GameState.o("id", ++state.nextId, "status", 0, "messages", GameState.a(GameState.o("id", ++state.nextId,
                        "timestamp", System.currentTimeMillis(), "status", 0, "type", 1, "content", GameServer.form(body).get("message").get(0))));
                mine.add(answer);
            } else {
                answer = mine;
            }
        }
        send(exchange, "application/json; charset=utf-8", answer.toString());
    }

    /** Every ad request gets the same plain creative, naming the placement it was asked for. */
    private static void ad(HttpExchange exchange) throws IOException {
        String placement = exchange.getRequestURI().getQuery().replaceAll("^.*\\bid=([^&]*).*$", "$1");
        send(exchange, "text/html; charset=utf-8", "<html><body>Stand-in ad for " + placement + "</body></html>");
    }

    private static void send(HttpExchange exchange, String type, String answer) throws IOException {
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
