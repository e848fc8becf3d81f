/*
 * Holds one proxy configuration as four strings that are set once in the constructor and only read
 * afterwards. The port is kept as text and not parsed, and any value may be null;
 * ProxySettingsUtil builds an all-null form when no proxy is stored.
 */
package com.calvodex.servicedesk.setup.form;

/**
 * The proxy server the program goes out through.
 */
public class ProxySettingsForm {

    private String proxyHost;
    private String proxyPort;
    private String proxyUserName;
    private String proxyPassword;

    public ProxySettingsForm(String proxyHost, String proxyPort, String proxyUserName, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUserName = proxyUserName;
        this.proxyPassword = proxyPassword;
    }

    public String getProxyHost() { return proxyHost; }
    public String getProxyPort() { return proxyPort; }
    public String getProxyUserName() { return proxyUserName; }
    public String getProxyPassword() { return proxyPassword; }
}
