/*
 * Holds the outgoing mail settings as Struts form properties, one String per field with a plain
 * getter and setter. Nothing is checked or converted here: the port, the flags and the type all
 * stay text, so the code that reads the form decides how to parse them.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The outgoing mail server form: host, port, type (smtp or smtps), TLS, sign-in and sender.
 */
public class EMailDefForm extends ActionForm {

    private String outgoingHost;
    /**
     * Held as text rather than a number, so an empty or non-numeric port is kept unchanged until
     * the reader parses it.
     */
    private String outgoingPort;
    private String smtpUserName;
    /**
     * Returned exactly as it was set.
     */
    private String smtpPassword;
    /**
     * A flag held as text. The form maps no value to true or false, so readers must agree on the
     * strings they compare.
     */
    private String requireAuthentication;
    private String senderName;
    private String fromEmail;
    private String outgoingTlsEnabled;
    /**
     * Any string is accepted, because the form does not enforce the two types named above.
     */
    private String outgoingEmailType;

    public String getOutgoingHost() {
        return outgoingHost;
    }

    public void setOutgoingHost(String outgoingHost) {
        this.outgoingHost = outgoingHost;
    }

    public String getOutgoingPort() {
        return outgoingPort;
    }

    public void setOutgoingPort(String outgoingPort) {
        this.outgoingPort = outgoingPort;
    }

    public String getSmtpUserName() {
        return smtpUserName;
    }

    public void setSmtpUserName(String smtpUserName) {
        this.smtpUserName = smtpUserName;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getRequireAuthentication() {
        return requireAuthentication;
    }

    public void setRequireAuthentication(String requireAuthentication) {
        this.requireAuthentication = requireAuthentication;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public String getOutgoingTlsEnabled() {
        return outgoingTlsEnabled;
    }

    public void setOutgoingTlsEnabled(String outgoingTlsEnabled) {
        this.outgoingTlsEnabled = outgoingTlsEnabled;
    }

    public String getOutgoingEmailType() {
        return outgoingEmailType;
    }

    public void setOutgoingEmailType(String outgoingEmailType) {
        this.outgoingEmailType = outgoingEmailType;
    }
}
