package com.calvodex.sdpod.v3api.bean;

/**
 * A notification template (entity notification_template): its module, type, name, subject and
 * content (null when not set).
 */
public class NotificationTemplateBean extends EntityBeanObject {

    private String text(String key) {
        Object value = opt(key);
        return value instanceof String ? (String) value : null;
    }

    public String getModuleName() {
        return text("module");
    }

    public String getNotificationType() {
        return text("type");
    }

    public String getName() {
        return text("name");
    }

    public String getSubject() {
        return text("subject");
    }

    public String getContent() {
        return text("content");
    }
}
