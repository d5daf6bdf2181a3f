/*
 * Runs a console chat client whose main thread blocks on three CountDownLatches that the SDK's
 * callbacks release: connected after onConnect, listed once the group list arrives and left after
 * the exit result. Every wait has a timeout, but only the connect wait acts on its outcome; the
 * list and exit waits just move on after 10 seconds. Room messages, delivery results and
 * notifications are printed from the callback as they come, while the input loop keeps sending.
 */
import com.bradero.im.sdk.ChatRoom;
import com.bradero.im.sdk.ChatRoomCallback;
import com.bradero.im.sdk.Connection;
import com.bradero.im.sdk.ConnectionCallback;
import com.bradero.im.sdk.Constants;
import com.bradero.im.sdk.GetGroupCallback;
import com.bradero.im.sdk.Message;
import com.bradero.im.sdk.MessageType;
import com.bradero.im.sdk.ServerInfo;
import com.bradero.im.sdk.Sex;
import com.bradero.im.sdk.UserInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects, enters the room "lobby", sends each line of standard input as a TEXT message and
 * prints what comes back; at the end of its input it asks for the group list, leaves the room
 * and logs out.
 *
 * Args: aucUrl appId appSecret user [certificate.pem]
 */
public class ChatExample {

    public static void main(String[] args) throws Exception {
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch listed = new CountDownLatch(1);
        final CountDownLatch left = new CountDownLatch(1);
        // args[3] serves as user id, client id, profile id and nickname alike; with fewer than
        // four arguments this throws ArrayIndexOutOfBoundsException before anything connects.
        String user = args[3];

        Connection.Builder builder = new Connection.Builder(
                new ServerInfo(args[1], args[2], user, user, "java"),
                new UserInfo(user, user, "", "", Sex.UNKNOWN, ""))
                .setAucURL(new URL(args[0]))
                .setCallback(new ConnectionCallback() {
                    @Override
                    public void onConnect(Connection connection) {
                        System.out.println("connected as " + user);
                        connected.countDown();
                    }

                    @Override
                    public void onConnectionLost() {
                        System.out.println("connection lost, reconnecting");
                    }

                    @Override
                    public void onConnectError(String message) {
                        System.out.println("connect error: " + message);
                    }
                });
        // The optional fifth argument is one PEM file used for both the AUC's https and the IM
        // link, opened as two streams so each setter gets its own.
        if (args.length > 4) {
            builder.setAucCertificate(new FileInputStream(args[4]))
                    .setIMCertificate(new FileInputStream(args[4]));
        }
        Connection connection = builder.build();
        // onConnectError only prints, so a refused connect shows up here as the 30-second timeout,
        // after which the client logs out and exits with status 1.
        if (!connected.await(30, TimeUnit.SECONDS)) {
            System.out.println("could not connect");
            connection.logout();
            System.exit(1);
        }

        ChatRoom room = connection.enterChatRoom("lobby", "Lobby", new ChatRoomCallback() {
            @Override
            public void onEnterResult(ChatRoom chatRoom, int result) {
                System.out.println("entered " + chatRoom.getName() + ": result " + result);
            }

            @Override
            public void onChatRoomMessageDelivery(String id, int result) {
                System.out.println("message " + id + " delivered: result " + result);
            }

            @Override
            public void onChatRoomMessage(Message message) {
                // path() gives a missing node rather than null, so a message without a type reads
                // as code 0 and one without a body prints as empty text.
                System.out.println("[" + message.getGroupId() + "] " + message.getSenderId() + " ("
                        + MessageType.from(message.getContent().path(Constants.MSG_TYPE).asInt()).name()
                        + "): " + message.getContent().path(Constants.MSG_BODY).asText());
            }

            @Override
            public void onSystemNotification(Message message) {
                System.out.println("notification: " + message.getContent());
            }

            @Override
            public void onExitResult(int result) {
                System.out.println("left: result " + result);
                left.countDown();
            }
        });

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Blank lines are skipped; the loop ends at end of input, such as a closed pipe.
            if (!line.isEmpty()) {
                room.sendMessage(MessageType.TEXT, line);
            }
        }

        connection.getGroupList(new GetGroupCallback() {
            @Override
            public void onResult(String result) {
                System.out.println("groups: " + result);
                listed.countDown();
            }
        });
        // The result of the wait is ignored: without an answer in 10 seconds the client leaves the
        // room anyway.
        listed.await(10, TimeUnit.SECONDS);
        room.leave();
        left.await(10, TimeUnit.SECONDS);
        connection.logout();
        System.out.println("logged out");
        // System.exit ends the JVM even if threads started by the connection are still alive.
        System.exit(0);
    }
}
