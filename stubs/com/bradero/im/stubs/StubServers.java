/*
 * Stand-in for the AUC and the IM server, which can't be had here. It is not the real service:
 * a small working replacement that does what the SDK calls, on loopback, for the example and
 * the tests.
 *
 * The AUC takes a POST with the app id and secret; a match gets the IM server's address and a
 * fresh token, a mismatch a result that is not 0. The IM server is a WebSocket server that takes
 * a client only with a token its AUC handed out, keeps the rooms and their members, relays room
 * messages and answers each request with its ack. Given an SSLContext, it serves https and wss.
 */
package com.bradero.im.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class StubServers {
    private static final Logger LOGGER = Logger.getLogger(StubServers.class.getSimpleName());
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String host;
    private final int aucPort;
    private final int imPort;
    private final String appId;
    private final String appSecret;
    private final SSLContext ssl;

    /** token -> the client id that the AUC handed it to; good until the IM side stops */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** client id -> the content of its INIT */
    private final Map<String, JsonNode> profiles = new ConcurrentHashMap<>();
    /** client id -> its open socket */
    private final Map<String, WebSocket> clients = new HashMap<>();
    /** room id -> room */
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    private HttpServer auc;
    private ImServer im;

    private static class Room {
        final String name;
        final Set<String> members = new LinkedHashSet<>();

        Room(String name) {
            this.name = name;
        }
    }

    /**
     * @param ssl null serves http and ws; else https and wss with this context
     */
    public StubServers(String host, int aucPort, int imPort, String appId, String appSecret,
                       SSLContext ssl) {
        this.host = host;
        this.aucPort = aucPort;
        this.imPort = imPort;
        this.appId = appId;
        this.appSecret = appSecret;
        this.ssl = ssl;
    }

    public String getAucUrl() {
        return (ssl == null ? "http" : "https") + "://" + host + ":" + aucPort + "/aucapp";
    }

    public JsonNode getProfile(String clientId) {
        return profiles.get(clientId);
    }

    public void start() throws IOException, InterruptedException {
        InetSocketAddress address = new InetSocketAddress(host, aucPort);
        if (ssl == null) {
            auc = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            auc = https;
        }
        auc.createContext("/aucapp", this::authenticate);
        auc.start();
        startIm();
    }

    /** Starts the IM side, again after stopIm() too, on the same port. */
    public void startIm() throws InterruptedException {
        im = new ImServer();
        im.setReuseAddr(true);
        if (ssl != null) {
            im.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        }
        im.start();
        im.started.await();
    }

    /** Stops the IM side; its clients see the link drop, and their tokens are forgotten. */
    public void stopIm() throws InterruptedException {
        im.stop(1000);
        tokens.clear();
    }

    public void stop() throws InterruptedException {
        auc.stop(0);
        stopIm();
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        ObjectNode answer = MAPPER.createObjectNode();
        if (appId.equals(request.path("appid").asText())
                && appSecret.equals(request.path("appsec").asText())) {
            String token = new BigInteger(128, RANDOM).toString(16);
            tokens.put(token, request.path("clientid").asText());
            answer.put("result", 0);
            answer.putObject("url")
                    .put("protocol", ssl == null ? "ws" : "wss")
                    .put("ip", host)
                    .put("port", imPort);
            answer.put("token", token);
        } else {
            answer.put("result", 1).put("message", "unknown app id or wrong secret");
        }
        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized void handle(WebSocket conn, String text) throws IOException {
        String client = conn.getAttachment();
        JsonNode frame = MAPPER.readTree(text);
        String groupId = frame.path("g").asText();
        Room room = rooms.get(groupId);
        boolean member = room != null && room.members.contains(client);
        switch (frame.path("d").asInt()) {
            case 15: // INIT
                profiles.put(client, frame.path("m"));
                break;
            case 5: // ENTER_CHATROOM
                if (room == null) {
                    room = new Room(frame.path("gn").asText());
                    rooms.put(groupId, room);
                }
                room.members.add(client);
                send(conn, frame(11).put("s", 0).put("groupid", groupId));
                notifyRoom(groupId, room, client, "entered");
                break;
            case 2: // MULTICAST
                if (member) {
                    ObjectNode out = frame(2).put("f", client).put("g", groupId);
                    out.set("m", frame.path("m"));
                    out.put("t", System.currentTimeMillis()).put("i", frame.path("i").asText());
                    sendToOthers(room, client, out);
                }
                send(conn, frame(9).put("s", member ? 0 : 1).put("i", frame.path("i").asText()));
                break;
            case 6: // EXIT_CHATROOM
                if (member) {
                    room.members.remove(client);
                    notifyRoom(groupId, room, client, "left");
                }
                send(conn, frame(12).put("s", member ? 0 : 1).put("groupid", groupId));
                break;
            case 35: // GET_GROUPLIST
                ObjectNode out = frame(36);
                ArrayNode list = out.putArray("m");
                for (Map.Entry<String, Room> entry : rooms.entrySet()) {
                    if (entry.getValue().members.contains(client)) {
                        list.addObject().put("id", entry.getKey()).put("name", entry.getValue().name);
                    }
                }
                send(conn, out);
                break;
            default:
                LOGGER.warning("unhandled frame from " + client + ": " + text);
        }
    }

    private void notifyRoom(String groupId, Room room, String client, String what) throws IOException {
        ObjectNode out = frame(38).put("t", System.currentTimeMillis());
        out.putObject("m").put("g", groupId).put(what, client);
        sendToOthers(room, client, out);
    }

    private void sendToOthers(Room room, String sender, ObjectNode out) throws IOException {
        for (String member : room.members) {
            WebSocket other = clients.get(member);
            if (!member.equals(sender) && other != null && other.isOpen()) {
                send(other, out);
            }
        }
    }

    private static ObjectNode frame(int method) {
        return MAPPER.createObjectNode().put("d", method);
    }

    private static void send(WebSocket conn, ObjectNode frame) throws IOException {
        conn.send(MAPPER.writeValueAsString(frame));
    }

    private class ImServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        ImServer() {
            super(new InetSocketAddress(host, imPort));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String descriptor = handshake.getResourceDescriptor();
            int at = descriptor.indexOf("token=");
            String client = at < 0 ? null : tokens.get(descriptor.substring(at + 6));
            if (client == null) {
                conn.close(CloseFrame.POLICY_VALIDATION, "unknown token");
                return;
            }
            conn.setAttachment(client);
            synchronized (StubServers.this) {
                clients.put(client, conn);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                handle(conn, message);
            } catch (IOException e) {
                LOGGER.warning("bad frame " + message + ": " + e);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (StubServers.this) {
                clients.remove(conn.<String>getAttachment(), conn);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            LOGGER.warning("IM stand-in: " + ex);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /** A server context from a PKCS12 key store. */
    public static SSLContext sslContext(InputStream keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(keyStore, password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Args: host aucPort imPort appId appSecret [keyStore.p12 password]. With a key store it
     * serves https and wss.
     */
    public static void main(String[] args) throws Exception {
        SSLContext ssl = null;
        if (args.length > 6) {
            try (InputStream in = new FileInputStream(args[5])) {
                ssl = sslContext(in, args[6].toCharArray());
            }
        }
        StubServers stubs = new StubServers(args[0], Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), args[3], args[4], ssl);
        stubs.start();
        System.out.println("AUC stand-in at " + stubs.getAucUrl() + ", IM stand-in on port " + args[2]);
    }
}
