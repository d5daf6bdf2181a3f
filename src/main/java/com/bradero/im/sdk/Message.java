/*
 * Holds one IM message as plain fields, filled by setters before Group sends it or built from JSON
 * text by the two parsers. Both parsers read the one-letter keys from Constants through the shared
 * MAPPER. They use path, so a missing key yields a default instead of an exception: absent text
 * fields become "" and absent numbers become 0. Neither parser sets groupName.
 */
package com.bradero.im.sdk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * A <code>Message</code> represents an individual IM message.
 *
 */
public class Message {
    private MethodType type;
    private String senderId;
    private String groupId;
    private String groupName;
    /**
     * Kept as a JSON tree. When MSG_CONTENT is absent, the parsers store Jackson's missing node
     * here, not null.
     */
    private JsonNode content;
    /**
     * Stored as text; asText turns a numeric JSON value such as 1700 into "1700".
     */
    private String time;
    /**
     * Stays 0 when the JSON has no MSG_ID.
     */
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public MethodType getType() {
        return type;
    }

    public void setType(MethodType type) {
        this.type = type;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String from) {
        this.senderId = from;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String gid) {
        this.groupId = gid;
    }

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "Message [type=" + type + ", senderId=" + senderId + ", groupId=" + groupId + ", groupName=" + groupName
                + ", content=" + content + ", time=" + time + ", id=" + id + "]";
    }

    /**
     * Maps top-level keys straight onto fields. For example,
     * {"d":2,"f":"a","g":"x","m":{"k":1},"i":7} gives MULTICAST, sender "a", group "x", content
     * {"k":1}, time "" and id 7. A missing "d" reads as 0, which becomes MethodType.UNKNOWN. A
     * null string throws NullPointerException, which is not wrapped.
     */
    protected static Message parse(String message) throws ServiceException {
        try {
            JsonNode source = Constants.MAPPER.readTree(message.getBytes());
            Message result = new Message();
            result.setType(MethodType.from(source.path(Constants.MSG_METHOD).asInt()));
            result.setSenderId(source.path(Constants.MSG_FROM).asText());
            result.setGroupId(source.path(Constants.MSG_GROUP).asText());
            result.setContent(source.path(Constants.MSG_CONTENT));
            result.setTime(source.path(Constants.MSG_TIME).asText());
            result.setId(source.path(Constants.MSG_ID).asInt());
            return result;
        } catch (JsonProcessingException e) {
            throw new ServiceException(Constants.EXCEPTION_JSON, e, e.getLocalizedMessage());
        } catch (IOException e) {
            throw new ServiceException(Constants.EXCEPTION_IO, e, e.getLocalizedMessage());
        }
    }

    /**
     * Unlike parse, the group id is read from inside the content object; without MSG_CONTENT it
     * is "".
     */
    protected static Message parseSystemNotification(String message) throws ServiceException {
        try {
            JsonNode source = Constants.MAPPER.readTree(message.getBytes());
            JsonNode content = source.path(Constants.MSG_CONTENT);
            Message result = new Message();
            result.setType(MethodType.from(source.path(Constants.MSG_METHOD).asInt()));
            result.setSenderId(source.path(Constants.MSG_FROM).asText());
            result.setGroupId(content.path(Constants.MSG_GROUP).asText());
            result.setContent(source.path(Constants.MSG_CONTENT));
            result.setTime(source.path(Constants.MSG_TIME).asText());
            result.setId(source.path(Constants.MSG_ID).asInt());
            return result;
        } catch (JsonProcessingException e) {
            throw new ServiceException(Constants.EXCEPTION_JSON, e, e.getLocalizedMessage());
        } catch (IOException e) {
            throw new ServiceException(Constants.EXCEPTION_IO, e, e.getLocalizedMessage());
        }
    }

}
