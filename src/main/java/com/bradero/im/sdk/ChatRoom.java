package com.bradero.im.sdk;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A group that this connection enters and leaves, whose events go to its callback.
 */
public class ChatRoom extends Group {

    private ChatRoomCallback callback;

    /**
     * Throws ServiceException as Group's constructor does; ConnectionTest shows a null connection
     * refused with EXCEPTION_ILLEGAL_PARAMETERS.
     */
    public ChatRoom(Connection connection, String id, String name, ChatRoomCallback callback)
            throws ServiceException {
        super(connection, id);
        setName(name);
        this.callback = callback;
    }

    public ChatRoomCallback getCallback() {
        return callback;
    }

    public void enter() throws ServiceException {
        join();
    }

    /**
     * Sends a MULTICAST to the room's members; its content holds the type's code under
     * MSG_TYPE and the body under MSG_BODY.
     */
    public void sendMessage(MessageType type, String body) throws ServiceException {
        ObjectNode content = Constants.MAPPER.createObjectNode();
        content.put(Constants.MSG_TYPE, type.getMethod());
        content.put(Constants.MSG_BODY, body);
        Message m = new Message();
        m.setGroupId(getId());
        // The sender is the client id, not the user id: other members see "anna-client" for user
        // "anna".
        m.setSenderId(connection.getClientId());
        m.setType(MethodType.MULTICAST);
        m.setContent(content);
        // The delivery result comes later to the callback's onChatRoomMessageDelivery. The sender
        // does not get its own message back.
        connection.sendMessage(m);
    }
}
