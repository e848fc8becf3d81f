package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail to send (made by OutgoingMailBuilder): addresses (comma separated), title, description
 * (the body) of a content type, and the attachments (SDeskAttachment ids).
 */
public class OutgoingMail {

    String sender;
    String toAddress;
    String ccAddress;
    String bccAddress;
    String title;
    String description;
    String contentType;
    List<Long> attachmentIds = new ArrayList<Long>();
    Long userId;
    boolean systemNotification;

    public String getSender() {
        return sender;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public String getBccAddress() {
        return bccAddress;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    public List<Long> getAttachmentIds() {
        return attachmentIds;
    }
}
