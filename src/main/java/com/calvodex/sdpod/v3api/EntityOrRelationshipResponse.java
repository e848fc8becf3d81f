/*
 * Gathers the outcome of one call and builds its answer JSON in getResultJSON: the data under the
 * response name, the messages of each entity, and an optional list_info. A list response collects
 * records one by one in a JSONArray, which getData hands out as a JSONObject[]. One failed message
 * fails the whole response, and then the data is left out of the answer.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of one call: the data under the response name, the messages, and for lists the
 * list_info.
 */
public class EntityOrRelationshipResponse {

    private final String name;
    /**
     * Decides whether setData appends a JSONObject as a row or replaces the data.
     */
    private final boolean isList;
    private Object data;
    private JSONObject listInfo;
    private final List<EntityMessages> messages = new ArrayList<EntityMessages>();

    public EntityOrRelationshipResponse(String name, boolean isList) {
        this.name = name;
        this.isList = isList;
    }

    public EntityOrRelationshipResponse(String name) {
        this(name, false);
    }

    public String getName() {
        return name;
    }

    /** The data; a list response takes a single record as one more row. */
    public void setData(Object data) {
        // In a list response, setData(a) then setData(b) gives [a, b], and any earlier non-array
        // data is dropped; a JSONArray or bean passed in replaces the data whole.
        if (isList && data instanceof JSONObject) {
            if (!(this.data instanceof JSONArray)) {
                this.data = new JSONArray();
            }
            ((JSONArray) this.data).put(data);
            return;
        }
        this.data = data;
    }

    /** The data: a bean or JSONObject, or for a list a JSONObject[] of its rows. */
    public Object getData() {
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            // Other data (a bean, a JSONObject, null) is returned unchanged below.
            JSONObject[] rows = new JSONObject[array.length()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = array.getJSONObject(i);
            }
            return rows;
        }
        return data;
    }

    public void setListInfo(JSONObject listInfo) {
        this.listInfo = listInfo;
    }

    public void addMessages(EntityMessages entityMessages) {
        messages.add(entityMessages);
    }

    public void addMessages(List<EntityMessages> entityMessages) {
        messages.addAll(entityMessages);
    }

    public List<EntityMessages> getMessages() {
        return messages;
    }

    /** FAILED when any message failed, else SUCCESS. */
    public MessageType getFinalStatus() {
        // The scan stops at the first failed message.
        for (EntityMessages entityMessages : messages) {
            for (Message message : entityMessages.getMessages()) {
                if (message.getType() == MessageType.FAILED) {
                    return MessageType.FAILED;
                }
            }
        }
        return MessageType.SUCCESS;
    }

    /** Removes the fields the metadata marks internal from the data (each row of a list). */
    public void removeInternalFields(Entity entity) {
        // Non-array data is wrapped as one row, and null becomes JSONObject.NULL; rows that are
        // not JSONObject, beans included, are left untouched by the instanceof check.
        for (Object row : data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data == null ? JSONObject.NULL : data)) {
            for (Field field : EntityFields.getFields(entity)) {
                // A field with no "internal" flag in its definition counts as false and is kept.
                if (row instanceof JSONObject && field.getDefinition().optBoolean("internal")) {
                    ((JSONObject) row).remove(field.getName());
                }
            }
        }
    }

    /** {"<name>": data, "response_status": {...}[, "list_info": {...}]} */
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject toReturn = new JSONObject();
        MessageType status = getFinalStatus();
        // A failed response leaves out the data even when some was set.
        if (data != null && status == MessageType.SUCCESS) {
            toReturn.put(name, data);
        }
        JSONObject responseStatus = new JSONObject();
        JSONArray messageArray = new JSONArray();
        // On success the code is 2000; on failure it starts as 4000 and is kept when there are
        // several messages.
        int statusCode = status == MessageType.SUCCESS ? 2000 : 4000;
        for (EntityMessages entityMessages : messages) {
            for (Message message : entityMessages.getMessages()) {
                messageArray.put(message.toJSON());
                // The code is taken from the message only when there is exactly one EntityMessages
                // holding exactly one message. For example, the servlet's catch gives 4002 here,
                // which it then maps to 403.
                if (status == MessageType.FAILED && messages.size() == 1 && entityMessages.getMessages().size() == 1) {
                    statusCode = message.getErrorCode();
                }
            }
        }
        responseStatus.put("status_code", statusCode);
        responseStatus.put("status", status == MessageType.SUCCESS ? "success" : "failed");
        // The messages key is left out when there are no messages.
        if (messageArray.length() > 0) {
            responseStatus.put("messages", messageArray);
        }
        toReturn.put("response_status", responseStatus);
        // list_info is added whatever the status.
        if (listInfo != null) {
            toReturn.put("list_info", listInfo);
        }
        return toReturn;
    }
}
