package com.bradero.im.sdk;

/**
 * Events of a chat room. Every hook is an empty default, so a subclass overrides only the events
 * it cares about.
 */
public abstract class ChatRoomCallback {
    /**
     * An override need not call super, since each default does nothing.
     */
    public void onEnterResult(ChatRoom chatRoom, int result) {}
    public void onChatRoomMessageDelivery(String id, int result) {}
    public void onExitResult(int result) {}
    public void onChatRoomMessage(Message message) {}
    public void onSystemNotification(Message message) {}
}
