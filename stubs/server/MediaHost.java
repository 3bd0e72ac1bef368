// Stands in for the game's media host: plain HTTP on 127.0.0.1:80, each image path answered with a placeholder PNG drawn from the path alone.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.imageio.ImageIO;

final class MediaHost {
    /** The port of the settings' media_url (127.0.0.1): the media client always adds :80 to it. */
    static final int PORT = 80;
    private static final int SIZE = 64;
    /** The colour of each kind of picture: the folder under /images/, with map/ split into borders and lands. */
    private static final Map<String, Integer> COLOURS = Map.ofEntries(Map.entry("land", 0x4e9a06), Map.entry("border", 0x5c6b7a),
            Map.entry("buildings", 0x8b4513), Map.entry("units", 0xc62828), Map.entry("items", 0xef6c00), Map.entry("avatars", 0x7b1fa2),
            Map.entry("avatar_icon_badges", 0xe91e63), Map.entry("achievements", 0x1565c0), Map.entry("competitions", 0x00838f),
            Map.entry("groupmissions", 0x283593), Map.entry("npc", 0xad1457), Map.entry("bundles", 0xfdd835));
    private static HttpServer server;

    private MediaHost() {
    }

    static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", MediaHost::handle);
        server.start();
    }

    static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("[media] " + exchange.getRequestMethod() + " " + path);
        byte[] png = placeholder(path);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(png);
        }
    }

    /** The kind of picture a path asks for: the folder under /images/ (else the first one), lands and borders apart. */
    static String kind(String path) {
        String[] parts = path.replaceAll("^/+", "").split("/+");
        String folder = parts.length > 2 && parts[0].equals("images") ? parts[1] : parts.length > 1 ? parts[0] : "other";
        if (folder.equals("map")) return path.contains("_border_") ? "border" : "land";
        return folder.replaceAll("^store_promo_.*", "store_promo");
    }

    /**
     * One solid shape in the kind's colour (a kind without its own colour gets one from its name): a .jpg is a
     * whole picture (a land, a background) and fills the square, anything else is a figure on a clear ground.
     */
    static byte[] placeholder(String path) throws IOException {
        String kind = kind(path);
        Integer rgb = COLOURS.get(kind);
        Color colour = rgb != null ? new Color(rgb) : Color.getHSBColor((kind.hashCode() & 0xff) / 256f, 0.7f, 0.75f);
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        if (path.endsWith(".jpg")) g.fillRect(0, 0, SIZE, SIZE);
        else g.fillOval(SIZE / 8, SIZE / 8, SIZE * 3 / 4, SIZE * 3 / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
