// Stand-in for the guild portal's HTTP endpoints that the app calls: sign-in (a plain stand-in),
// conferences, events, alert settings, the Pusher channel auth and the chat send. It works from
// guild-data.json and from what the app sends, and hands chat messages to the Pusher stand-in.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class GuildPortalStub {

    static final Gson GSON = new Gson();
    /** The events key is 1024 bits: an encrypted query is one block of 128 bytes. */
    private static final int EVENTS_BLOCK_BYTES = 128;
    private static final String[] IMPORTANCE = {"", "urgent", "important", "standard", "low"};

    private final JsonObject data;
    private final HttpServer server;
    public final PusherStub pusher;
    private final AtomicInteger nextMessage = new AtomicInteger(1);

    public GuildPortalStub(int port, int pusherPort) throws IOException, InterruptedException {
        data = new JsonParser().parse(new InputStreamReader(
                GuildPortalStub.class.getResourceAsStream("/guild-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject keys = data.getAsJsonObject("pusher");
        pusher = new PusherStub(pusherPort, keys.get("key").getAsString(), keys.get("secret").getAsString()).startAndWait();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app's guild.portal setting takes. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() throws IOException, InterruptedException {
        server.stop(0);
        pusher.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        try {
            if (path.equals("/api/mobile/login.php")) {
                reply(exchange, 200, login(json(body)));
            } else if (path.equals("/api/mobile/conferences.php")) {
                reply(exchange, 200, conferences(json(body), "1".equals(query.get("public"))));
            } else if (path.equals("/api/mobile/events.php")) {
                reply(exchange, 200, events(json(body)));
            } else if (path.equals("/api/mobile/eventresponse.php")) {
                reply(exchange, 200, settings(json(body)));
            } else if (path.equals("/guild/recruiting/pusher_auth.php")) {
                pusherAuth(exchange, query, form(body));
            } else if (path.equals("/guild/communication/chat/ajax/pusher_chat.php")) {
                chat(exchange, query);
            } else if (path.startsWith("/avatars/")) {
                avatar(exchange);
            } else {
                reply(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "Server error");
        }
    }

    private String login(JsonObject request) {
        for (JsonElement each : data.getAsJsonArray("users")) {
            JsonObject account = each.getAsJsonObject();
            if (account.get("username").getAsString().equals(string(request, "username"))
                    && account.get("password").getAsString().equals(string(request, "password"))) {
                JsonObject user = account.getAsJsonObject("user").deepCopy();
                user.addProperty("iconURL", user.get("iconURL").getAsString().replace("{portal}", url()));
                JsonObject response = new JsonObject();
                response.add("user", user);
                return result("SUCCESSFUL_LOGIN", response);
            }
        }
        return result("LOGIN_UNSUCCESSFUL", null);
    }

    private String conferences(JsonObject request, boolean publicOnly) {
        JsonObject account = account("id", string(request, "userID"));
        if (!publicOnly && account == null) {
            return result("GET_CONFERENCES_UNSUCCESSFUL", null);
        }
        JsonArray list = new JsonArray();
        for (JsonElement each : data.getAsJsonArray("conferences")) {
            JsonObject conference = each.getAsJsonObject();
            boolean listed = publicOnly ? conference.get("public").getAsBoolean()
                    : inGuild(account, conference.get("guild_id").getAsString());
            if (listed) {
                list.add(conference);
            }
        }
        JsonObject response = new JsonObject();
        response.add("conferences", list);
        return result("SUCCESSFUL_GET_ALL_CONFERENCES", response);
    }

    /** It has no private key: it checks that q is one URL-encoded Base64 block of the key's size. */
    private String events(JsonObject request) {
        try {
            String q = URLDecoder.decode(string(request, "q"), "UTF-8");
            if (Base64.getMimeDecoder().decode(q).length == EVENTS_BLOCK_BYTES) {
                JsonObject response = new JsonObject();
                response.add("events", data.getAsJsonArray("events"));
                return result("GET_EVENT_SUCCESSFUL", response);
            }
        } catch (IllegalArgumentException | IOException e) {
            // not a Base64 block
        }
        return result("GET_EVENT_UNSUCCESSFUL", null);
    }

    private String settings(JsonObject request) {
        JsonObject account = account("id", string(request, "userID"));
        if (account == null) {
            return result("EVENT_RESPONSE_UNSUCCESSFUL", null);
        }
        JsonObject saved = account.getAsJsonObject("settings");
        if ("updateSetting".equals(string(request, "function"))) {
            saved.addProperty(IMPORTANCE[request.get("importanceID").getAsInt()], request.get("behaviorID").getAsInt());
            return result("SUCCESSFUL_UPDATE_SETTING", null);
        }
        JsonObject response = new JsonObject();
        response.add("eventresponse", saved);
        return result("SUCCESSFUL_PULL_SAVED_SETTING", response);
    }

    /** Signs a presence subscription for the user of api_token. */
    private void pusherAuth(HttpExchange exchange, Map<String, String> query, Map<String, String> form) throws IOException {
        JsonObject account = account("api_Token", query.get("api_token"));
        String channel = form.get("channel_name");
        if (account == null || channel == null) {
            reply(exchange, 403, "Forbidden");
            return;
        }
        JsonObject user = account.getAsJsonObject("user");
        JsonObject info = new JsonObject();
        info.add("name", user.getAsJsonObject("info").get("handle"));
        JsonObject channelData = new JsonObject();
        channelData.add("user_id", user.get("id"));
        channelData.add("user_info", info);
        JsonObject keys = data.getAsJsonObject("pusher");
        JsonObject auth = new JsonObject();
        auth.addProperty("auth", keys.get("key").getAsString() + ":" + sign(keys.get("secret").getAsString(),
                form.get("socket_id") + ":" + channel + ":" + channelData));
        auth.addProperty("channel_data", channelData.toString());
        reply(exchange, 200, auth.toString());
    }

    /** Posts chat_info to channel_name as a chat_message event; an unknown token gets a reply that is not JSON. */
    private void chat(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject account = account("api_Token", query.get("api_token"));
        if (account == null || query.get("channel_name") == null || query.get("chat_info") == null) {
            reply(exchange, 200, "Invalid request");
            return;
        }
        JsonObject user = account.getAsJsonObject("user");
        JsonObject actor = new JsonObject();
        actor.addProperty("objectType", "person");
        actor.add("displayName", user.getAsJsonObject("info").get("handle"));
        actor.addProperty("image", user.get("iconURL").getAsString().replace("{portal}", url()));
        actor.add("gl_user_id", user.get("id"));
        JsonObject message = new JsonObject();
        message.addProperty("id", String.valueOf(nextMessage.getAndIncrement()));
        message.addProperty("type", "chat");
        message.addProperty("body", query.get("chat_info"));
        message.addProperty("time_sent", new SimpleDateFormat("E,dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()));
        message.add("actor", actor);
        int delivered = pusher.trigger(query.get("channel_name"), "chat_message", message.toString());
        JsonObject answer = new JsonObject();
        answer.addProperty("id", message.get("id").getAsString());
        answer.addProperty("delivered", delivered);
        reply(exchange, 200, answer.toString());
    }

    private void avatar(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
        exchange.close();
    }

    /** The account whose user has this value in the given field (id or api_Token), or null. */
    private JsonObject account(String field, String value) {
        for (JsonElement each : data.getAsJsonArray("users")) {
            if (each.getAsJsonObject().getAsJsonObject("user").get(field).getAsString().equals(value)) {
                return each.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean inGuild(JsonObject account, String guildId) {
        for (JsonElement guild : account.getAsJsonObject("user").getAsJsonArray("guilds")) {
            if (guild.getAsJsonObject().get("guild_id").getAsString().equals(guildId)) {
                return true;
            }
        }
        return false;
    }

    static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String result(String result, JsonObject response) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        if (response != null) {
            json.add("response", response);
        }
        return json.toString();
    }

    private static JsonObject json(String body) {
        try {
            return new JsonParser().parse(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Starts both stand-ins: args are the portal's and Pusher's ports (default 8080 and 8081). */
    public static void main(String[] args) throws Exception {
        GuildPortalStub portal = new GuildPortalStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("Portal stand-in: " + portal.url());
        System.out.println("Pusher stand-in: localhost:" + portal.pusher.getPort());
        System.out.println("Settings: -Dguild.portal=" + portal.url() + " -Dpusher.host=localhost -Dpusher.port=" + portal.pusher.getPort());
    }
}
