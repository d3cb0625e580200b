package online.syrevio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the chat server, which can't be had here: only the endpoints the
 * app calls, plus the page's login. Loopback only.
 *   java -cp target/classes online.syrevio.server.ChatServer PORT [ACCESS_TOKEN_SECONDS]
 */
public class ChatServer {
    /** What users did, in order: "ann declined chat 12", "ann registered fcm token X". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, String> accessUser = new ConcurrentHashMap<>();
    private final Map<String, Long> accessExpiry = new ConcurrentHashMap<>();
    private final Map<String, String> refreshUser = new ConcurrentHashMap<>();
    private final long accessMillis;
    private final HttpServer http;

    public ChatServer(int port, long accessSeconds) throws IOException {
        accessMillis = accessSeconds * 1000;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher decline = Pattern.compile("/api/voice/(\\d+)/decline").matcher(path);
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post && path.equals("/api/auth/login")) {
            String user = field(body, "username");
            if (user == null || user.isEmpty()) send(ex, 400, "{}");
            else send(ex, 200, issue(user));
        } else if (post && path.equals("/api/auth/refresh")) {
            String user = refreshUser.remove(String.valueOf(field(body, "refreshToken")));
            if (user == null) send(ex, 401, "{}");
            else send(ex, 200, issue(user));
        } else if (post && (decline.matches() || path.equals("/api/push/fcm-token"))) {
            String user = bearerUser(ex);
            if (user == null) { send(ex, 401, "{}"); return; }
            String event = decline.matches() ? user + " declined chat " + decline.group(1)
                    : user + " registered fcm token " + field(body, "token");
            events.add(event);
            System.out.println("chat server: " + event);
            send(ex, 200, "{}");
        } else if (path.startsWith("/api/avatar/")) {
            send(ex, 200, avatar(path.substring("/api/avatar/".length())), "image/png");
        } else {
            send(ex, 404, "{}");
        }
    }

    private String issue(String user) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessUser.put(access, user);
        accessExpiry.put(access, System.currentTimeMillis() + accessMillis);
        refreshUser.put(refresh, user);
        return "{\"token\":\"" + access + "\",\"refreshToken\":\"" + refresh + "\"}";
    }

    private String bearerUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String token = auth.substring("Bearer ".length());
        Long expiry = accessExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) return null;
        return accessUser.get(token);
    }

    /** A one-colour square, its colour taken from the name. */
    private static byte[] avatar(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("content-type", type);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        ChatServer s = new ChatServer(Integer.parseInt(args[0]),
                args.length > 1 ? Long.parseLong(args[1]) : 900);
        System.out.println("chat server on http://127.0.0.1:" + s.port());
    }
}
