/*
 * Reads and writes a notification's keys on the underlying bean; the typed getters answer null
 * when a key is missing or holds another type.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A notification of a record: subject, description, recipients ([{email_id}] under email_to,
 * email_cc, email_bcc), attachments, content type, type, mode, public and draft flags, sender.
 */
public class NotificationBean extends EntityBeanObject {

    /**
     * The notification id is the record id, read the same way as getId.
     */
    public Long getNotificationID() {
        return getId();
    }

    public String getSubject() {
        // Null both when subject is absent and when setSubject stored null, because optString
        // gives the default for JSONObject.NULL.
        return optString("subject", null);
    }

    public void setSubject(String subject) {
        setValue("subject", subject);
    }

    public String getDescription() {
        return optString("description", null);
    }

    public void setDescription(String description) {
        setValue("description", description);
    }

    public void setEmailTO(JSONArray addresses) {
        // Expects the [{email_id}] array form. Here a null array removes the key rather than
        // storing JSONObject.NULL.
        put("email_to", addresses);
    }

    public void setEmailCC(JSONArray addresses) {
        put("email_cc", addresses);
    }

    public void setEmailBCC(JSONArray addresses) {
        put("email_bcc", addresses);
    }

    public String getEmailTOAsString() {
        return addresses("email_to");
    }

    public String getEmailCCAsString() {
        return addresses("email_cc");
    }

    public String getEmailBCCAsString() {
        return addresses("email_bcc");
    }

    /** The addresses of a recipient list joined by commas ("" for none). */
    private String addresses(String key) {
        // A missing or non-array key adds no addresses, so the result is "".
        JSONArray recipients = optJSONArray(key);
        List<String> addresses = new ArrayList<String>();
        for (int i = 0; recipients != null && i < recipients.length(); i++) {
            Object recipient = recipients.get(i);
            // An object entry contributes its email_id ("" when it has none), and any other entry
            // contributes its text. For example, [{"email_id":"p"}, "q"] joins to "p,q", and a
            // JSONObject.NULL entry gives "null".
            addresses.add(recipient instanceof JSONObject ? ((JSONObject) recipient).optString("email_id") : recipient.toString());
        }
        return String.join(",", addresses);
    }

    public void setMessageID(String messageID) {
        // Unlike the setters that use setValue, a null id removes the key.
        put("message_id", messageID);
    }

    public JSONArray getAttachments() {
        return optJSONArray("attachments");
    }

    public void setAttachments(JSONArray attachments) {
        put("attachments", attachments);
    }

    public String getContentType() {
        return optString("content_type", null);
    }

    public void setContentType(String contentType) {
        setValue("content_type", contentType);
    }

    public void setNotificationType(String notificationType) {
        setValue("notification_type", notificationType);
    }

    public void setIsPublic(Boolean isPublic) {
        setValue("is_public", isPublic);
    }

    public void setMode(String mode) {
        setValue("mode", mode);
    }

    public Boolean getIsDraft() {
        // Only a real Boolean counts; the string "true", for example, gives null.
        Object draft = opt("is_draft");
        return draft instanceof Boolean ? (Boolean) draft : null;
    }

    public Long getSenderID() {
        JSONObject sender = optJSONObject("sender");
        // Null when there is no sender object or it has no id. getLong throws when the id is
        // neither a number nor a numeric string.
        return sender == null || !sender.has("id") ? null : sender.getLong("id");
    }
}
