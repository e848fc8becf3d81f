package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mails through the outgoing mail server of the settings (GlobalConfig category MailServer:
 * SERVERNAME, PORT, SENDER, and USERNAME/PASSWORD when it asks for sign-in).
 */
public class NotificationFactory {

    private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());
    private static NotificationFactory notificationFactory = null;

    public static synchronized NotificationFactory getInstance() {
        if (notificationFactory == null) {
            notificationFactory = new NotificationFactory();
        }
        return notificationFactory;
    }

    /**
     * Mails the body (of the content type) to the comma-separated addresses, copied to ccAddress
     * when given, with the files attached; answers the mail's message id. Error code 18010 when no
     * mail server is set.
     */
    public String sendMailNotification(String toAddress, String subject, String body, String ccAddress, String contentType, String[] attachments) throws ServiceDeskException {
        try {
            GlobalConfigUtil config = GlobalConfigUtil.getInstance();
            String server = config.getGlobalConfigValue("SERVERNAME", "MailServer");
            if (server == null || server.trim().isEmpty()) {
                throw new ServiceDeskException("Outgoing mail server is not configured", 18010);
            }
            String user = config.getGlobalConfigValue("USERNAME", "MailServer");
            Properties properties = new Properties();
            properties.put("mail.smtp.host", server.trim());
            properties.put("mail.smtp.port", config.getGlobalConfigValue("PORT", "MailServer", "25"));
            properties.put("mail.smtp.auth", String.valueOf(user != null));
            Session session = Session.getInstance(properties);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(config.getGlobalConfigValue("SENDER", "MailServer", "servicedesk@localhost")));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
            if (ccAddress != null) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccAddress));
            }
            message.setSubject(subject, "UTF-8");
            message.setSentDate(new Date());
            MimeMultipart content = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(body, (contentType == null ? "text/plain" : contentType) + "; charset=UTF-8");
            content.addBodyPart(text);
            for (String path : attachments == null ? new String[0] : attachments) {
                MimeBodyPart attachment = new MimeBodyPart();
                attachment.attachFile(new File(path));
                content.addBodyPart(attachment);
            }
            message.setContent(content);
            if (user != null) {
                Transport.send(message, user, config.getGlobalConfigValue("PASSWORD", "MailServer"));
            } else {
                Transport.send(message);
            }
            logger.log(Level.INFO, "Mail \"{0}\" sent to {1}", new Object[]{subject, toAddress});
            return message.getMessageID();
        } catch (ServiceDeskException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceDeskException("Cannot send the mail: " + e.getMessage(), 18011, e);
        }
    }

    /**
     * As above; the mail's inline images are not sent.
     */
    public String sendMailNotification(String toAddress, String subject, String body, String ccAddress, String contentType, String[] attachments, Object unused, String inlineImages) throws ServiceDeskException {
        return sendMailNotification(toAddress, subject, body, ccAddress, contentType, attachments);
    }

    /**
     * Records a sent mail (Notification) and answers its id.
     */
    public Long populateNotificationTable(Object unused1, Long userId, String subject, String body, Object unused2, String messageId, String toAddress, Object unused3, Object unused4, Object unused5) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("Notification");
        row.set("USERID", userId);
        row.set("SUBJECT", subject);
        row.set("DESCRIPTION", body);
        row.set("MESSAGEID", messageId);
        row.set("TOADDRESS", toAddress);
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        dataObject.addRow(row);
        ResourcesUtil.getInstance().add(dataObject);
        return (Long) row.get("NOTIFICATIONID");
    }

    /** The notification template (its NotificationContent row). */
    public DataObject getNotificationDetails(Long notificationId) throws Exception {
        return ResourcesUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL));
    }

    /** Sends the mail (its attachments are the attachment area's files and are not attached here); answers its message id. */
    public String sendMail(OutgoingMail mail) throws ServiceDeskException {
        return sendMailNotification(mail.getToAddress(), mail.getTitle(), mail.getDescription(), mail.getCcAddress(), mail.getContentType(), null);
    }

    /**
     * Sends a text message through the mail-to-SMS gateway: the addresses are the recipients' SMS
     * mail addresses (SDUser.SMSMAILID), the text goes as a plain mail through the outgoing mail server.
     */
    public String sendSMSNotification(String action, Long entityId, String toAddress, String subject, String content, Long userId) throws ServiceDeskException {
        return sendMailNotification(toAddress, subject, content, null, "text/plain", null);
    }
}
