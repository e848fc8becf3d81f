/*
 * Holds the web remote settings as Struts form properties with plain accessors. The ports and the
 * day count are ints, and the two switches are text.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The web remote settings form: gateway port, session recording, web RDP with its port, and the
 * clean-up period in days.
 */
public class WebRemoteSettingsForm extends ActionForm {

    /**
     * An int field starts at 0, so until a setter runs, a port or day count reads as 0 and cannot
     * be told apart from an explicit 0. No range is checked.
     */
    private int serverPort;
    /**
     * Held as text, not as a boolean.
     */
    private String sessionRecording;
    private String webRDP;
    private int rdpDefaultPort;
    private int cleanUpDays;

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getSessionRecording() {
        return sessionRecording;
    }

    public void setSessionRecording(String sessionRecording) {
        this.sessionRecording = sessionRecording;
    }

    public String getWebRDP() {
        return webRDP;
    }

    public void setWebRDP(String webRDP) {
        this.webRDP = webRDP;
    }

    public int getRdpDefaultPort() {
        return rdpDefaultPort;
    }

    public void setRdpDefaultPort(int rdpDefaultPort) {
        this.rdpDefaultPort = rdpDefaultPort;
    }

    public int getCleanUpDays() {
        return cleanUpDays;
    }

    public void setCleanUpDays(int cleanUpDays) {
        this.cleanUpDays = cleanUpDays;
    }
}
