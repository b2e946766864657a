// Stand-in for the Pusher service: a WebSocket server speaking the part of the Pusher protocol that
// pusher-java-client uses (connection, ping, presence subscribe with the portal's signed auth,
// members, unsubscribe) and delivering the portal's events to every member of a channel.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PusherStub extends WebSocketServer {

    private final String key;
    private final String secret;
    private final AtomicInteger nextSocket = new AtomicInteger(1);
    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    /** channel name -> (socket -> that member's channel_data) */
    private final Map<String, Map<WebSocket, JsonObject>> channels = new ConcurrentHashMap<>();

    public PusherStub(int port, String key, String secret) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.key = key;
        this.secret = secret;
    }

    /** Starts the server and waits until it is bound; getPort() then answers the real port. */
    public PusherStub startAndWait() throws InterruptedException {
        start();
        for (int i = 0; i < 500 && getPort() <= 0; i++) {
            Thread.sleep(10);
        }
        return this;
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String socketId = nextSocket.getAndIncrement() + "." + (System.nanoTime() % 1000000);
        socketIds.put(socket, socketId);
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", 120);
        send(socket, "pusher:connection_established", null, data.toString());
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        JsonObject json = new JsonParser().parse(message).getAsJsonObject();
        String event = json.get("event").getAsString();
        // Events other than ping, subscribe and unsubscribe are dropped silently, whereas Pusher
        // relays client- events on private and presence channels when the app enables them.
        if (event.equals("pusher:ping")) {
            send(socket, "pusher:pong", null, "{}");
        } else if (event.equals("pusher:subscribe")) {
            subscribe(socket, json.getAsJsonObject("data"));
        } else if (event.equals("pusher:unsubscribe")) {
            unsubscribe(socket, json.getAsJsonObject("data").get("channel").getAsString());
        }
    }

    private void subscribe(WebSocket socket, JsonObject data) {
        String channel = data.get("channel").getAsString();
        String channelData = data.has("channel_data") ? data.get("channel_data").getAsString() : "";
        String expected = key + ":" + GuildPortalStub.sign(secret, socketIds.get(socket) + ":" + channel + ":" + channelData);
        // Every subscribe must carry an auth signed over channel_data, so only presence channels
        // can be joined; Pusher itself accepts public channels without auth and signs private
        // channels without channel_data.
        if (!data.has("auth") || !data.get("auth").getAsString().equals(expected)) {
            send(socket, "pusher:error", null, "{\"message\":\"Invalid signature\",\"code\":4009}");
            return;
        }
        JsonObject member = new JsonParser().parse(channelData).getAsJsonObject();
        Map<WebSocket, JsonObject> members = channels.computeIfAbsent(channel, c -> new ConcurrentHashMap<>());
        boolean newUser = !hasUser(members, member.get("user_id").getAsString());
        members.put(socket, member);

        Map<String, Object> hash = new LinkedHashMap<>();
        for (JsonObject each : members.values()) {
            hash.put(each.get("user_id").getAsString(), each.get("user_info"));
        }
        JsonObject presence = new JsonObject();
        presence.add("ids", GuildPortalStub.GSON.toJsonTree(hash.keySet()));
        presence.add("hash", GuildPortalStub.GSON.toJsonTree(hash));
        presence.addProperty("count", hash.size());
        JsonObject succeeded = new JsonObject();
        succeeded.add("presence", presence);
        send(socket, "pusher_internal:subscription_succeeded", channel, succeeded.toString());
        if (newUser) {
            toOthers(channel, socket, "pusher_internal:member_added", member.toString());
        }
    }

    private void unsubscribe(WebSocket socket, String channel) {
        Map<WebSocket, JsonObject> members = channels.getOrDefault(channel, new ConcurrentHashMap<>());
        JsonObject member = members.remove(socket);
        if (member != null && !hasUser(members, member.get("user_id").getAsString())) {
            JsonObject removed = new JsonObject();
            removed.add("user_id", member.get("user_id"));
            toOthers(channel, socket, "pusher_internal:member_removed", removed.toString());
        }
    }

    private static boolean hasUser(Map<WebSocket, JsonObject> members, String userId) {
        for (JsonObject each : members.values()) {
            if (each.get("user_id").getAsString().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers an event to every member of the channel; answers how many sockets got it. */
    public int trigger(String channel, String event, String data) {
        return toOthers(channel, null, event, data);
    }

    private int toOthers(String channel, WebSocket except, String event, String data) {
        int sent = 0;
        for (WebSocket socket : channels.getOrDefault(channel, new ConcurrentHashMap<>()).keySet()) {
            if (socket != except && socket.isOpen()) {
                send(socket, event, channel, data);
                sent++;
            }
        }
        return sent;
    }

    private static void send(WebSocket socket, String event, String channel, String data) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        if (channel != null) {
            message.addProperty("channel", channel);
        }
        message.addProperty("data", data);
        socket.send(message.toString());
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        for (String channel : channels.keySet()) {
            unsubscribe(socket, channel);
        }
        socketIds.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }
}
