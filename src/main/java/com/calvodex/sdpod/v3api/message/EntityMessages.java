/*
 * Collects the messages for one record of a response and renders them as JSON. Messages keep the
 * order they were added in. getMessagesJSON derives the record's status from them and attaches an
 * id, preferring the one passed in over the one stored earlier with setEntityID.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of one entity record in a response.
 */
public class EntityMessages {

    /**
     * getMessages returns this list itself, so anything added through it also shows up in the
     * JSON.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private Object entityID;

    /**
     * Uses Message's short constructor, so the status code is 2000.
     */
    public void addLocalizedSuccessMessage(String key) {
        messages.add(new Message(MessageType.SUCCESS, key));
    }

    public void addMessage(MessageType type, int code, String message, String field) {
        messages.add(new Message(type, code, message, field));
    }

    public void addMessageObj(Message message) {
        messages.add(message);
    }

    public void addFailure(int code, String message) {
        addMessage(MessageType.FAILED, code, message, null);
    }

    /** The failure of e: its API error code, else 4004. */
    public void addFailure(Exception e) {
        if (e instanceof SDPAPIException) {
            addMessage(MessageType.FAILED, ((SDPAPIException) e).getErrorCode(), e.getMessage(), ((SDPAPIException) e).getField());
        } else {
            // Other exceptions carry no field, so their message has none.
            addFailure(4004, e.getMessage());
        }
    }

    /** A message whose text is the JSON given. */
    public void addMessageObject(MessageType type, int code, JSONObject message) {
        addMessage(type, code, message.toString(), null);
    }

    public void setEntityID(Object entityID) {
        this.entityID = entityID;
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** {"messages": [...]} with the status of the record. */
    public JSONObject getMessagesJSON(Object entityId, boolean withStatus) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        boolean failed = false;
        for (Message message : messages) {
            array.put(message.toJSON());
            // A single FAILED message marks the whole record failed even when the others
            // succeeded; with no messages at all the status is success.
            failed |= message.getType() == MessageType.FAILED;
        }
        json.put("messages", array);
        if (withStatus) {
            json.put("status", failed ? "failed" : "success");
        }
        // If both ids are null, the id key is left out.
        Object id = entityId != null ? entityId : entityID;
        if (id != null) {
            json.put("id", id);
        }
        return json;
    }
}
