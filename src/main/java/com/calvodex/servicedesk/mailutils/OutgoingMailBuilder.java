/*
 * Fills one OutgoingMail through chained setters and hands out that same instance from build().
 * The mail is created together with the builder and is never copied, so each builder yields
 * exactly one mail. Setter calls made after build() still change the mail already returned. The
 * queue, reply, report, module, inline-image and partial-send setters accept their value and
 * discard it.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.HashMap;
import java.util.List;

/**
 * Builds an OutgoingMail. The queue, threading, report, module and inline-image values describe
 * where a mail comes from; no mail queue or mail threading is kept here, so they are not carried.
 */
public class OutgoingMailBuilder {

    private final OutgoingMail mail = new OutgoingMail();

    public OutgoingMailBuilder setSender(String sender) {
        mail.sender = sender;
        return this;
    }

    public OutgoingMailBuilder setToAddress(String toAddress) {
        mail.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress) {
        mail.ccAddress = ccAddress;
        return this;
    }

    public OutgoingMailBuilder setBccAddress(String bccAddress) {
        mail.bccAddress = bccAddress;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        mail.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        mail.description = description;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        mail.contentType = contentType;
        return this;
    }

    /**
     * A null list is ignored, so the mail keeps its initial empty list and getAttachmentIds does
     * not return null. A non-null list is stored as given, so later changes the caller makes to it
     * show up in the mail.
     */
    public OutgoingMailBuilder setAttachmentIds(List<Long> attachmentIds) {
        if (attachmentIds != null) {
            mail.attachmentIds = attachmentIds;
        }
        return this;
    }

    public OutgoingMailBuilder setUserId(Long userId) {
        mail.userId = userId;
        return this;
    }

    public OutgoingMailBuilder setSystemNotification(Boolean systemNotification) {
        // Boolean.TRUE.equals maps both null and false to false. This avoids the
        // NullPointerException that unboxing a null Boolean into the primitive field would throw.
        mail.systemNotification = Boolean.TRUE.equals(systemNotification);
        return this;
    }

    public OutgoingMailBuilder setQueueId(Long queueId) {
        return this;
    }

    public OutgoingMailBuilder setInReplyTo(String messageId) {
        return this;
    }

    public OutgoingMailBuilder setReportTitle(String reportTitle) {
        return this;
    }

    public OutgoingMailBuilder setModule(String module) {
        return this;
    }

    public OutgoingMailBuilder setModuleId(Long moduleId) {
        return this;
    }

    public OutgoingMailBuilder setInlineAttachments(HashMap inlineAttachments) {
        return this;
    }

    public OutgoingMailBuilder setSendPartial(boolean sendPartial) {
        return this;
    }

    public OutgoingMail build() {
        return mail;
    }
}
