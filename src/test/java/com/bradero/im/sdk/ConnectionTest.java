/*
 * Integration tests that build real Connections against one StubServers pair, started once for the
 * class on two free loopback ports with plain http and ws. Events turns each client's callbacks
 * into text lines on a blocking queue, so a test asserts their exact order with next(), which
 * fails when none comes within 10 seconds, or asserts silence with next(seconds) returning null.
 * Every Connection made through build() is logged out after each test, but the stub keeps its
 * rooms and members for the whole class, so each test enters room ids of its own.
 */
package com.bradero.im.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradero.im.stubs.StubServers;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of a Connection, through Connection.Builder as a caller uses it, against the
 * stand-in servers on free loopback ports.
 */
public class ConnectionTest {
    private static final String APP = "test-app";
    private static final String SECRET = "test-secret";
    private static StubServers stubs;

    private final List<Connection> connections = new ArrayList<>();

    /** Every callback of one client, a line each, in the order they came. */
    private static class Events {
        /**
         * Filled from the SDK's callback threads and drained by the test thread; the blocking
         * queue lets the test wait for the next line.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        final ConnectionCallback connection = new ConnectionCallback() {
            @Override
            public void onConnect(Connection c) {
                lines.add("connect");
            }

            @Override
            public void onConnectionLost() {
                lines.add("lost");
            }

            @Override
            public void onConnectError(String message) {
                lines.add("error");
            }
        };

        final ChatRoomCallback room = new ChatRoomCallback() {
            @Override
            public void onEnterResult(ChatRoom chatRoom, int result) {
                lines.add("enter " + chatRoom.getId() + " " + result);
            }

            @Override
            public void onChatRoomMessageDelivery(String id, int result) {
                lines.add("delivery " + result);
            }

            @Override
            public void onExitResult(int result) {
                lines.add("exit " + result);
            }

            @Override
            public void onChatRoomMessage(Message m) {
                JsonNode content = m.getContent();
                // The line ends in two flags, true when the relayed time is non-empty and true
                // when the id is positive, so the assertion holds whatever time and id the server
                // chose.
                lines.add("message " + m.getType() + " " + m.getSenderId() + " " + m.getGroupId() + " "
                        + MessageType.from(content.path(Constants.MSG_TYPE).asInt()).name() + " "
                        + content.path(Constants.MSG_BODY).asText() + " " + !m.getTime().isEmpty()
                        + " " + (m.getId() > 0));
            }

            @Override
            public void onSystemNotification(Message m) {
                lines.add("notification " + m.getGroupId() + " " + m.getContent());
            }
        };

        /**
         * Gives null when no callback comes in the given seconds; tests use this to prove that
         * nothing came.
         */
        String next(int seconds) throws InterruptedException {
            return lines.poll(seconds, TimeUnit.SECONDS);
        }

        String next() throws InterruptedException {
            String line = next(10);
            assertNotNull("no callback came", line);
            return line;
        }
    }

    @BeforeClass
    public static void startStubs() throws Exception {
        stubs = new StubServers("127.0.0.1", freePort(), freePort(), APP, SECRET, null);
        stubs.start();
    }

    @AfterClass
    public static void stopStubs() throws Exception {
        stubs.stop();
    }

    @After
    public void logout() {
        for (Connection c : connections) {
            c.logout();
        }
    }

    /**
     * Binding port 0 lets the system choose an unused port; the socket is closed at once so the
     * stub can bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Polls every 50 ms; with seconds 10 the deadline lies 10000 ms ahead, so about 200 checks run
     * before the assertion fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * The client id is the user name plus "-client", e.g. "alice-client", which is the id the stub
     * files profiles and room members under.
     */
    private Connection.Builder builder(String user, String secret, String aucUrl, Events events)
            throws Exception {
        return new Connection.Builder(
                new ServerInfo(APP, secret, user, user + "-client", "java"),
                new UserInfo(user, user + " nick", "http://img/" + user, "Berlin", Sex.FEMALE, "hi"))
                .setAucURL(new URL(aucUrl))
                .setCallback(events.connection);
    }

    private Connection build(String user, String secret, String aucUrl, Events events)
            throws Exception {
        Connection c = builder(user, secret, aucUrl, events).build();
        connections.add(c);
        return c;
    }

    private Connection connect(String user, Events events) throws Exception {
        Connection c = build(user, SECRET, stubs.getAucUrl(), events);
        assertEquals("connect", events.next());
        return c;
    }

    @Test
    public void connectSendsTheProfile() throws Exception {
        Connection c = connect("alice", new Events());
        assertEquals(ConnectionSocketState.OPEN, c.getState());
        // Polled rather than read once, because the stub records INIT on its own thread, which
        // need not have run when onConnect fired.
        waitFor(() -> stubs.getProfile("alice-client") != null, 10);
        JsonNode profile = stubs.getProfile("alice-client");
        assertEquals("java", profile.path("ctype").asText());
        assertEquals("alice", profile.path("userid").asText());
        assertEquals("alice nick", profile.path("nickname").asText());
        assertEquals("http://img/alice", profile.path("avatarurl").asText());
        assertEquals("Berlin", profile.path("location").asText());
        assertEquals(Sex.FEMALE.getMethod(), profile.path("sex").asInt());
        assertEquals("hi", profile.path("signature").asText());
    }

    @Test
    public void connectRejectsAnEmptyFieldAndAWrongSecret() throws Exception {
        // build() throws in both cases, so no Connection is added to the list for logout.
        try {
            build("alice", "", stubs.getAucUrl(), new Events());
            fail("an empty secret must be refused");
        } catch (ServiceException e) {
            assertEquals(Constants.EXCEPTION_ILLEGAL_PARAMETERS, e.getCode());
        }
        try {
            build("alice", "wrong", stubs.getAucUrl(), new Events());
            fail("a wrong secret must be refused");
        } catch (ServiceException e) {
            assertEquals(Constants.EXCEPTION_AUC_CONNECTION, e.getCode());
        }
    }

    @Test
    public void roomMessagesReachTheOtherMembers() throws Exception {
        Events a = new Events();
        Events b = new Events();
        Connection ca = connect("anna", a);
        Connection cb = connect("ben", b);

        // Ben enters first so that he is already a member when anna enters and is told of it; the
        // stub never sends a member its own entry notification.
        cb.enterChatRoom("r1", "Room 1", b.room);
        assertEquals("enter r1 0", b.next());
        ChatRoom room = ca.enterChatRoom("r1", "Room 1", a.room);
        assertEquals("enter r1 0", a.next());
        assertEquals("notification r1 {\"g\":\"r1\",\"entered\":\"anna-client\"}", b.next());

        // The sender gets the delivery ack with result 0, and the other member gets the relayed
        // MULTICAST (type 2) carrying anna's client id.
        room.sendMessage(MessageType.TEXT, "hello");
        assertEquals("delivery 0", a.next());
        assertEquals("message 2 anna-client r1 TEXT hello true true", b.next());
    }

    @Test
    public void leaveGivesTheExitResult() throws Exception {
        Events a = new Events();
        Connection c = connect("lena", a);
        ChatRoom room = c.enterChatRoom("r2", "Room 2", a.room);
        assertEquals("enter r2 0", a.next());
        Events other = new Events();
        // A second room on the same connection, with its own callback, lets the test check that
        // the exit result reaches only the callback of the room that left.
        c.enterChatRoom("r2b", "Room 2b", other.room);
        assertEquals("enter r2b 0", other.next());
        room.leave();
        assertEquals("exit 0", a.next());
        assertNull("only the room that left is told", other.next(1));

        try {
            new Group(null, "r2");
            fail("a group needs a connection");
        } catch (ServiceException e) {
            assertEquals(Constants.EXCEPTION_ILLEGAL_PARAMETERS, e.getCode());
        }
    }

    @Test
    public void groupListGivesTheRoomsEntered() throws Exception {
        Events a = new Events();
        Connection c = connect("alice", a);
        c.enterChatRoom("r3", "Room 3", a.room);
        assertEquals("enter r3 0", a.next());
        // The callback receives the raw answer frame as text: d 36 and an m array of the rooms
        // this client is a member of, here only r3.
        c.getGroupList(json -> a.lines.add("groups " + json));
        assertEquals("groups {\"d\":36,\"m\":[{\"id\":\"r3\",\"name\":\"Room 3\"}]}", a.next());
    }

    @Test
    public void withoutAConnectionRoomsAndGroupListFail() throws Exception {
        // Nothing listens on the fresh free port, so the AUC request cannot succeed; build() still
        // returns a Connection, and the calls that need the link throw EXCEPTION_NOT_CONNECTED.
        Connection c = build("alice", SECRET, "http://127.0.0.1:" + freePort() + "/aucapp",
                new Events());
        try {
            c.getGroupList(json -> { });
            fail("not connected");
        } catch (ServiceException e) {
            assertEquals(Constants.EXCEPTION_NOT_CONNECTED, e.getCode());
        }
        try {
            c.enterChatRoom("r4", "Room 4", new Events().room);
            fail("not connected");
        } catch (ServiceException e) {
            assertEquals(Constants.EXCEPTION_NOT_CONNECTED, e.getCode());
        }
    }

    @Test
    public void logoutClosesWithoutReconnecting() throws Exception {
        Events a = new Events();
        Connection c = connect("alice", a);
        c.logout();
        // After logout the state must reach CLOSED with neither "lost" nor "error" raised, which
        // the empty queue over the next 3 seconds shows.
        waitFor(() -> c.getState() == ConnectionSocketState.CLOSED, 10);
        assertNull(a.next(3));
        assertEquals(ConnectionSocketState.CLOSED, c.getState());
    }

    @Test
    public void reconnectsWhenTheLinkDrops() throws Exception {
        Events a = new Events();
        Connection c = connect("alice", a);
        // A second client whose callback is replaced by null, to check that reconnecting does not
        // depend on a callback being set.
        Connection quiet = builder("ben", SECRET, stubs.getAucUrl(), a).setCallback(null).build();
        connections.add(quiet);
        waitFor(() -> quiet.getState() == ConnectionSocketState.OPEN, 10);
        // Stopping the IM side drops both links and clears every token the AUC handed out.
        stubs.stopIm();
        try {
            // The drop comes first as "lost", then the first reconnect attempt, made while the IM
            // side is still down, as "error".
            assertEquals("lost", a.next());
            assertEquals("error", a.next());
        } finally {
            // Restarted in finally so that a failed assertion does not leave the IM side down for
            // the other tests sharing the stub.
            stubs.startIm();
        }
        // the earlier tokens are gone: a reconnect must use the fresh one
        waitFor(() -> c.getState() == ConnectionSocketState.OPEN, 20);
        waitFor(() -> quiet.getState() == ConnectionSocketState.OPEN, 20);
        // Once the reconnect has opened, the test expects no further callback within a second, not
        // even "connect".
        assertNull(a.next(1));
    }

    @Test
    public void tlsConnectsOnlyWithTheGivenCertificate() throws Exception {
        SSLContext ssl;
        try (InputStream keyStore = new FileInputStream("stubs/tls/stub.p12")) {
            ssl = StubServers.sslContext(keyStore, "changeit".toCharArray());
        }
        // A separate pair serving https and wss from the key store on its own ports, so the shared
        // plain pair is left as it was.
        StubServers tls = new StubServers("localhost", freePort(), freePort(), APP, SECRET, ssl);
        tls.start();
        try {
            Events a = new Events();
            Connection c = builder("alice", SECRET, tls.getAucUrl(), a)
                    .setAucCertificate(new FileInputStream("stubs/tls/stub.crt"))
                    .setIMCertificate(new FileInputStream("stubs/tls/stub.crt"))
                    .build();
            connections.add(c);
            assertEquals("connect", a.next());
            assertEquals(ConnectionSocketState.OPEN, c.getState());

            Events b = new Events();
            build("ben", SECRET, tls.getAucUrl(), b);
            // Without the certificate the client gets no callback at all within 3 seconds, neither
            // "connect" nor "error", and build() does not throw.
            assertNull(b.next(3));
        } finally {
            tls.stop();
        }
    }
}
