/*
 * Holds one response message and renders it as JSON. The text is stored as given and looked up
 * through SDResourceBundle only when it is read, on every call to getMessage or toJSON.
 */
package com.calvodex.sdpod.v3api.message;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import org.json.JSONObject;

/**
 * One message of a response: its type, status code, text (a message key is turned into its text)
 * and the field concerned.
 */
public class Message {

    private final MessageType type;
    private final int errorCode;
    private final String message;
    private final String field;

    public Message(MessageType type, String message) {
        // Default codes are 2000 for SUCCESS and 4000 for FAILED.
        this(type, type == MessageType.SUCCESS ? 2000 : 4000, message, null);
    }

    public Message(MessageType type, int errorCode, String message, String field) {
        this.type = type;
        this.errorCode = errorCode;
        this.message = message;
        this.field = field;
    }

    public MessageType getType() {
        return type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        // A null text stays null without touching the bundle.
        return message == null ? null : new SDResourceBundle((Long) null).getString(message);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // status_code and type are always present; message and field appear only when set.
        json.put("status_code", errorCode);
        json.put("type", type == MessageType.SUCCESS ? "success" : "failed");
        if (message != null) {
            json.put("message", getMessage());
        }
        if (field != null) {
            json.put("field", field);
        }
        return json;
    }
}
