package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Pushes exported zip data from a remote server to the central server over HTTP or HTTPS. It
 * records each push outcome in RemoteDataInfo and retries once after importing trust when
 * certificate path building fails.
 */
public class ExportImportUtil {

    private static Logger logger;

    /**
     * Reads the named zip from the exportimport directory and posts it as a multipart upload. It
     * records SUCCESS or FAILED and throws on failure. Pass tryCount 1 for a first attempt so a
     * PKIX failure can trigger the one trust-store retry.
     */
    public void sendDataToServer(String fileName, boolean isFromSchedule, int tryCount, JSONObject paramMap) throws Exception {
        Boolean isPkix = false;
        FileInputStream fis = null;
        byte[] byteArray = null;
        // Traversal characters are removed from the caller-supplied name before it is joined to
        // the exportimport directory.
        String zipFilePath = SDDataManager.getInstance().getRootDir() + "exportimport" + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        try {
            File f = new File(zipFilePath);
            fis = new FileInputStream(f);
            // The whole file is held in memory and sent in one write.
            byteArray = new byte[(int) f.length()];
            fis.read(byteArray);
        } catch (Exception e) {
            String message = "Exception while converting the zip file " + fileName + " to byte array.";
            logger.log(Level.SEVERE, message, e);
            populateRemoteStatus("FAILED", "Problem while converting the zip file " + fileName + " to required format.");
            throw e;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        ByteArrayOutputStream baos = null;
        OutputStream bos = null;

        HttpURLConnection connection = null;
        String message = null;
        OutputStream outputStream = null;
        try {
            Properties serverProps = getServerProps(true);

            connection = getHttpConnection(serverProps, "PushData", null, "false");

            connection.setRequestMethod("POST");

            String attachmentName = "file";
            String attachmentFileName = fileName;
            String crlf = "\r\n";
            String twoHyphens = "--";
            String boundary = "===" + System.currentTimeMillis() + "===";

            connection.setUseCaches(false);

            outputStream = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream), true);

            writer.append("--" + boundary).append(crlf);
            writer.append("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + fileName + "\"").append(crlf);
            writer.append("Content-Type: application/x-zip-compressed").append(crlf);
            writer.append("Content-Transfer-Encoding: binary").append(crlf);
            writer.append(crlf);
            // PrintWriter auto-flush only fires on println, printf and format, never on append.
            // This flush is what pushes the part headers onto the stream before the raw zip bytes.
            // Without it the buffered headers would land after the file content.
            writer.flush();

            outputStream.write(byteArray, 0, byteArray.length);
            outputStream.flush();

            writer.append(crlf);
            writer.append("--" + boundary).append("--").append(crlf);
            // Sends the closing boundary that ends the multipart body before the response is read.
            writer.flush();

            // Reading the response is what completes the request, so every body part must already
            // be flushed by this point.
            message = connection.getResponseMessage();
            int resp = connection.getResponseCode();
            logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            // Any status other than 200 throws from sendErrorMessage. The SUCCESS status below is
            // recorded only for a 200 response.
            if (resp != 200) {
                sendErrorMessage(connection, message, resp);
            }
            populateRemoteStatus("SUCCESS", "Data " + fileName + " has been successfully pushed to the central server.");
        } catch (Exception e) {

            if (e.getMessage() != null && e.getMessage().contains("PKIX path building failed")) {
                isPkix = true;
            }
            // A PKIX failure on the first attempt (tryCount 1 or less) is swallowed here, so
            // control falls through to the trust-store retry below. Any other failure, or a PKIX
            // failure on a later attempt, is reported and rethrown.
            if (!isPkix || (isPkix && tryCount > 1)) {
                if (e instanceof UnknownHostException) {
                    message = "Unknown host " + e.getMessage() + ", kindly check if the central server is exist or not!!!";
                } else if (e instanceof ConnectException) {
                    message = "Unable to connect the central server, please check the host name and port number!!!";
                } else {
                    message = e.getMessage();
                }
                /*
                ** sending an E-Mail on Remote Data Scheduling failures
                */

                Long notificationId = null;

                String notifyTo = getRemoteScheduleNotifyID();

                // A failure mail is sent only for scheduled pushes that have a notify address
                // configured. Manual pushes log the message below instead.
                if ((notifyTo != null) && isFromSchedule) {
                    NotificationFactory notifFactory = NotificationFactory.getInstance();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    PrintStream print = new PrintStream(bytes);
                    e.printStackTrace(print);
                    String supportMailId = "support@helpdesk.example";

                    String productName = SDDataManager.getInstance().getProductName();
                    String mailSubject = productName + " : Unable to push the Remote server data to Central Server";

                    String mailContent = "<html>"
                            + "<title>Error while pushing the data to Central server</title>"
                            + "<style type=\"text/css\">"
                            + " table {"
                            + " border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;"
                            + "border-collapse=collapse;background-color:#FAF0E6;"
                            + " padding:2px; } "
                            + "</style>"
                            + "<body>"
                            + " <table width=\"100%\" border=\"1px\">"
                            + "<tr width=\"100%\"><td width=\"20%\">Message</td><td>"
                            + "Dear Admin,<br><ol>Unable to push the remote server data to central server, So please contact your Administrator [OR] <br>product support for further assistance to fix the below error ";

                    // The stack trace captured in bytes is embedded after the error message.
                    mailContent = mailContent + "and forward this E-Mail and support file(s) to <font color=\"#0000FF\">" + supportMailId + "</font></ol></td></tr> "
                            + "<tr width=\"100%\"><td>Error Message</td><td><ol><br><b><font color='#FF0000'>"
                            + message + "</font></b><br><br><br>" + bytes + "</ol>"
                            + "</td></tr> <tr width=\"100%\"></tr></table></body></html>";

                    Long userID = null;
                    String inlineImages = null;
                    try {
                        String messageId = notifFactory.sendMailNotification(notifyTo, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                        if (messageId != null) {
                            // A notification row is stored only when the mail call returns a
                            // message id.
                            notificationId = notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyTo, null, null, null);
                        }
                    } catch (Exception ee) {
                        logger.log(Level.INFO, "Exception occured while sending mail to notify the RemoteSchedule failure");
                        ee.printStackTrace();
                    }
                } else {
                    logger.log(Level.INFO, "Cannot able to send notification, as the EMailId for RemoteSchedule Notification is null ");
                }

                populateRemoteStatus("FAILED", "Problem while pushing data to central server." + message);

                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Data scheduling", "Error while pushing data to central Server.", e.toString(), 1, 4);

                // The rethrown exception carries only the resolved message, not the original
                // cause.
                throw new Exception(message);
            }
        } finally {
            // The connection is disconnected before any retry opens a new one.
            close(connection);
        }

        // This runs only after a swallowed PKIX failure. If the stored protocol is not https or
        // the server is not marked trusted, no retry happens. The method then returns without
        // recording any status or throwing.
        if (isPkix && tryCount <= 1) {
            logger.log(Level.INFO, "PKIX Exception - re try");
            /*
            ** this Properties will be having the details like ProxyEnabled, SiteName, ServerName,
            ** ServerProtocol, SecureConnection, APIKey, ServerPort
            */
            Properties serverProps = getServerProps(false);
            String serverName = (String) serverProps.get("ServerName");
            String serverPort = (String) serverProps.get("ServerPort");
            String serverProtocol = (String) serverProps.get("ServerProtocol");
            String secure = (String) serverProps.get("secureConnection");
            String isProxyEnabled = (String) serverProps.get("IsProxyEnabled");

            if (serverProtocol != null && serverProtocol.equals("https")) {
                if (secure != null && secure.equals("true")) {
                    if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                        logger.log(Level.INFO, "Exception - Going to add trust");
                        // The true flag creates the module trust store. The branch below passes
                        // false to update the one that already exists. parseInt throws if the
                        // stored port is absent or not numeric.
                        PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName, Integer.parseInt(serverPort), true, paramMap);
                    } else {
                        logger.log(Level.INFO, "Exception - Going to update trust");
                        PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName, Integer.parseInt(serverPort), false, paramMap);
                    }
                    // The retry passes tryCount 2, so a second PKIX failure is reported instead of
                    // retried again. This caps the recursion at one extra attempt.
                    sendDataToServer(fileName, isFromSchedule, 2, paramMap);
                }
            }
        }
    }

    /*
    ** returns the mailId to which remoteDataScheduling failure message is sent
    */
    private String getRemoteScheduleNotifyID() throws Exception {
        boolean toReturn = true;
        DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RemoteDataSchedule", 2, false);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYTO", 2, false);
        Criteria criteria2 = criteria.and(criteria1);
        Row row = dObj.getRow("GlobalConfig", criteria2);

        String notifyTo = null;

        // Returns null when no RemoteDataSchedule NOTIFYTO entry exists in the cached global
        // config.
        if (row != null) {
            notifyTo = (String) row.get("PARAMVALUE");
        }
        return notifyTo;
    }

    private void sendErrorMessage(HttpURLConnection connection, String message, int resp) throws Exception {
        Map headerFields = connection.getHeaderFields();
        logger.log(Level.INFO, "Connection headers  {0} ", new Object[]{headerFields});
        String headerName = null;
        String headerValue = null;
        int headerFieldSize = headerFields.size();
        // Header indexes start at 1, so entry 0 is skipped. The checks run in order and the first
        // matching header value decides the message.
        for (int i = 1; i <= headerFieldSize; i++) {
            headerValue = connection.getHeaderField(i);
            System.out.println("headerValue " + headerValue);
            if (headerValue != null) {
                if (headerValue.indexOf("Authentication Failed") != -1) {
                    throw new Exception("Authentication failed while trying to login in to central server with the credentials provided.");
                } else if (headerValue.indexOf("Not enough privilege to add") != -1) {
                    throw new Exception("SD Admin privilege is required to perform this action!!!");
                } else if (headerValue.indexOf("Site Not Available") != -1) {
                    throw new Exception("The site configured is not available in the central server.");
                } else if (headerValue.indexOf("Illegal Access") != -1) {
                    throw new Exception("AssetExplorer server is denied to import the data because of illegal access.");
                } else if (headerValue.indexOf("compliance running") != -1) {
                    throw new Exception("Calculating software compliance is in progress in central server. so please try again after some time.");
                } else if (headerValue.indexOf("API Key Missing") != -1) {
                    throw new Exception("API Key not found in the request.");
                } else if (headerValue.indexOf("Build doesnt match, upgrade remote") != -1) {
                    int beginIndex = headerValue.indexOf("Build doesnt match, upgrade remote");
                    // Skips the 34-character marker plus one separator character. For example,
                    // "Build doesnt match, upgrade remote 14300" yields "14300", which is reported
                    // as the central build.
                    String centralBuildNumber = headerValue.substring(beginIndex + 35);
                    System.out.println("buildNumberString " + centralBuildNumber);
                    String remoteBuildNumber = SDDataManager.getInstance().getBuildNumber();
                    String failureMessage = "Remote server is in a older version(" + remoteBuildNumber + ")." + "Kindly upgrade to the version compatible with central server(" + centralBuildNumber + ").";
                    throw new Exception(failureMessage);
                } else if (headerValue.indexOf("Build doesnt match, upgrade central") != -1) {
                    int beginIndex = headerValue.indexOf("Build doesnt match, upgrade central");
                    // Skips the 35-character marker plus two separator characters. For example,
                    // "Build doesnt match, upgrade central: 14300" yields "14300".
                    String centralBuildNumber = headerValue.substring(beginIndex + 37);
                    String remoteBuildNumber = SDDataManager.getInstance().getBuildNumber();
                    String failureMessage = "Central server is in a older version(" + centralBuildNumber + ")." + "Kindly upgrade to the version compatible with remote server(" + remoteBuildNumber + ").";
                    throw new Exception(failureMessage);
                } else if (headerValue.indexOf("Writing to file failed") != -1) {
                    throw new Exception("Pushing the file to the central server failed.");
                }
            }
        }
        // This method always throws. When no header matches, this generic failure is used, so a
        // non-200 response can never fall through to the SUCCESS status.
        throw new Exception("Pushing the file to the central server failed.");
    }

    private HttpURLConnection getHttpConnection(Properties serverProps, String operation, String test, String handShake) throws Exception {
        String serverName = (String) serverProps.get("ServerName");
        String serverPort = (String) serverProps.get("ServerPort");
        String serverProtocol = (String) serverProps.get("ServerProtocol");
        // Any protocol value other than https, including null, becomes http.
        if ("https".equalsIgnoreCase(serverProtocol)) {
            serverProtocol = "https";
        } else {
            serverProtocol = "http";
        }
        if (serverName != null) {
            serverName = SecurityUtil.getInstance().removeURLCharacters(serverName);
        }
        // Throws NumberFormatException for a non-numeric port, so a bad value fails before any URL
        // is built.
        if (serverPort != null) {
            // validates that the port is numeric
            Long.parseLong(serverPort);
        }
        String apiKey = (String) serverProps.get("apiKey");
        String site = (String) serverProps.get("Site");
        String siteName = (String) serverProps.get("SiteName");
        String param = null;
        // A null or empty API key means no connection is opened and "API Key Missing" is thrown.
        if (apiKey != null && !"".equals(apiKey)) {
            param = "?apiKey=" + URLEncoder.encode(apiKey) + "&operation=" + operation;

            if (siteName != null) {
                param = param + "&siteName=" + URLEncoder.encode(siteName);
            }
            if (site != null) {
                param = param + "&siteId=" + site;
            }
            param = param + "&buildnumber=" + SDDataManager.getInstance().getBuildNumber();
            param = param + "&PORTALID=" + MDHSettings.getInstance().getDefaultHelpdeskId();
            if (test != null && test.equals("true")) {
                param = param + "&test=" + URLEncoder.encode("true");
            }
            String urlString = serverProtocol + "://" + serverName + ":" + serverPort + "/discoveryServlet/RemoteDataServlet";
            urlString = urlString + param;
            // URLEncoder already turns spaces into '+', so this replacement only touches parts
            // appended without encoding, such as the site id and server name.
            urlString = urlString.replaceAll(" ", "%20");
            URL url = new URL(urlString);
            HttpURLConnection connection = null;
            /*
            ** if the serverProtocol is https, then create SSLConnection with Proxy Setting
            */

            if (urlString.startsWith("https")) {
                connection = (HttpsURLConnection) url.openConnection(getProxy(serverProps.get("IsProxyEnabled") == null ? "false" : (String) serverProps.get("IsProxyEnabled")));

                // The handShake argument picks the trust store. "false" uses the
                // DistributedAssetScan module store and "true" uses the
                // DistributedAssetScanHandshake store, each only when it is configured. Every
                // other case falls back to the JRE store below.
                if ("false".equals(handShake) && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                    logger.log(Level.INFO, "https mode - using custom trust");
                    ((HttpsURLConnection) connection).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("DistributedAssetScan"));
                } else if ("true".equals(handShake) && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScanHandshake")) {
                    logger.log(Level.INFO, "https mode - using custom trust");
                    ((HttpsURLConnection) connection).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("DistributedAssetScanHandshake"));
                } else {
                    logger.log(Level.INFO, "https mode - using standard");
                    String keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator;
                    //trust store selection
                    File file = new File(keyStoreFilePath + "jssecacerts");
                    // Within the product's own jre directory, jssecacerts is preferred over
                    // cacerts when it exists.
                    if (file.exists()) {
                        keyStoreFilePath = keyStoreFilePath + "jssecacerts";
                    } else {
                        keyStoreFilePath = keyStoreFilePath + "cacerts";
                    }

                    try {
                        try (
                                FileInputStream fin = new FileInputStream(keyStoreFilePath)
                        ) {
                            /*
                            ** initializing the key-store for usage in the ssl communication certificates
                            */
                            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            keyStore.load(fin, "changeit".toCharArray());
                            SSLContext sc = SSLContext.getInstance("TLS");
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            tmf.init(keyStore);
                            // Only the first trust manager from the default factory is used, and
                            // it is wrapped in SDPTrustManager.
                            X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                            SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
                            sc.init(null, new TrustManager[]{tm}, null);
                            ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
                        }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception - https mode - using standard");
                        ex.printStackTrace();
                        throw ex;
                    }

                }
            } /*
            ** if the serverProtocol is http, then create URLConnection with Proxy Setting
            */ else {
                connection = (HttpURLConnection) url.openConnection(getProxy(serverProps.get("IsProxyEnabled") == null ? "false" : (String) serverProps.get("IsProxyEnabled")));

            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            String boundary = "===" + System.currentTimeMillis() + "===";
            // Only PushData requests declare a multipart body. Every other operation is sent as
            // plain/text.
            if ("PushData".equalsIgnoreCase(operation)) {
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            } else {
                connection.setRequestProperty("Content-Type", "plain/text");
            }
            return connection;
        } else {
            throw new Exception("API Key Missing");
        }
    }

    public Properties getServerProps(boolean throwException) throws Exception {
        Properties prop = new Properties();
        Criteria criteria = new Criteria(new Column("CentralServerSettings", "SERVERNAME"), null, 1);
        DataObject serverConfigDO = DataAccessUtil.getInstance().get("CentralServerSettings", criteria);
        // When the table is absent, an empty Properties is returned unless throwException is set.
        // Readers must then handle missing keys.
        if (serverConfigDO.containsTable("CentralServerSettings")) {
            // Only the first configured row is read.
            Row serverConfigRow = serverConfigDO.getFirstRow("CentralServerSettings");
            if (serverConfigRow != null) {
                String siteName = (String) serverConfigRow.get("SITENAME");
                // Empty site and server names are left out rather than stored as empty strings.
                if (siteName != null && !"".equals(siteName)) {
                    prop.put("SiteName", siteName);
                }

                String serverName = (String) serverConfigRow.get("SERVERNAME");
                if (serverName != null && !"".equals(serverName)) {
                    prop.put("ServerName", serverName);
                }

                String serverPort = Long.toString(serverConfigRow.getLong("SERVERPORT").longValue());
                if (serverPort != null) {
                    prop.put("ServerPort", serverPort);
                }
                String serverProtocol = serverConfigRow.getBoolean("ISHTTPS").booleanValue() ? "https" : "http";
                if (serverProtocol != null) {
                    prop.put("ServerProtocol", serverProtocol);
                }

                String isProxyEnabled = Boolean.toString(serverConfigRow.getBoolean("ISPROXYSERVER").booleanValue());
                if (isProxyEnabled != null) {
                    prop.put("IsProxyEnabled", isProxyEnabled);
                }

                String isTrusted = Boolean.toString(serverConfigRow.getBoolean("ISTRUSTED").booleanValue());
                if (isTrusted != null) {
                    // Stored under "secureConnection", which is the key the PKIX retry reads to
                    // decide whether to trust the server.
                    prop.put("secureConnection", isTrusted);
                }
                String APIKey = (String) serverConfigRow.get("APIKEY");
                if (APIKey != null) {
                    prop.put("apiKey", APIKey);
                }
            }
        } else {
            if (throwException) {
                throw new Exception("Central Server Settings is not configured. This needs to be configured for pushing data to the central server");
            }
        }
        return prop;
    }

    private void close(HttpURLConnection connection) {

        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private Proxy getProxy(String isProxyEnabled) throws Exception {
        // Only the exact string "true" enables the proxy. Callers pass "false" when the setting is
        // absent.
        if (isProxyEnabled.equals("true")) {
            ProxySettingsForm psf = ProxySettingsUtil.getInstance().getProxyDetails();
            Proxy proxyVal = null;
            String proxyServerName = psf.getProxyHost();
            String proxyServerPort = psf.getProxyPort();
            String proxyUserName = psf.getProxyUserName();
            String proxyPassword = psf.getProxyPassword();
            if (proxyServerPort != null) {
                // validates that the port is numeric
                Long.parseLong(proxyServerPort);
            }
            // A proxy is returned only when a host name is present. An enabled proxy with a blank
            // host falls back to a direct connection.
            if ((proxyServerName != null) && (!proxyServerName.isEmpty())) {
                proxyServerName = SecurityUtil.getInstance().removeURLCharacters(proxyServerName);
                String proxyUsername = proxyUserName;
                String proxypassword = proxyPassword;
                String proxyServer = proxyServerName;
                int proxyPort = new Integer(proxyServerPort.trim()).intValue();
                SocketAddress sockAddress = new InetSocketAddress(proxyServer, proxyPort);
                proxyVal = new Proxy(Proxy.Type.HTTP, sockAddress);
                if ((proxyUsername != null) && (proxyPassword != null)) {
                    // Authenticator.setDefault is JVM-wide. Each call with credentials replaces
                    // the authenticator used by every connection in the process, not just this
                    // one.
                    Authenticator.setDefault(
                            new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(proxyUsername, proxypassword.toCharArray());
                        }
                    }
                    );
                }
                return proxyVal;
            }
        }
        return Proxy.NO_PROXY;
    }

    //inserted DataPushStatus
    public void populateRemoteStatus(String status, String message) throws Exception {
        // Each call adds a new RemoteDataInfo row, so push results accumulate as a history rather
        // than overwriting one record.
        DataObject remoteDataInfoDO = ResourcesUtil.getInstance().constructDataObject();
        Row remoteDataInfoRow = new Row("RemoteDataInfo");
        remoteDataInfoRow.set("DATAPUSHEDDATE", Long.valueOf(System.currentTimeMillis()));
        remoteDataInfoRow.set("DATAPUSHSTATUS", status);
        remoteDataInfoRow.set("DATAPUSHCOMMENTS", message);
        remoteDataInfoDO.addRow(remoteDataInfoRow);
        ResourcesUtil.getInstance().add(remoteDataInfoDO);
    }

    //records data received in the central server
    public void populateCentralDetails(String fileName, Long siteId) throws Exception {
        DataObject centralDataInfoDetailsDO = ResourcesUtil.getInstance().constructDataObject();
        Row centralDataInfoDetailsRow = new Row("CentralDataInfo");
        centralDataInfoDetailsRow.set("DATA", fileName);
        centralDataInfoDetailsRow.set("SITEID", siteId);
        centralDataInfoDetailsRow.set("RECEIVEDTIME", Long.valueOf(System.currentTimeMillis()));
        centralDataInfoDetailsRow.set("IMPORTSTATUS", "Received");
        centralDataInfoDetailsDO.addRow(centralDataInfoDetailsRow);
        ResourcesUtil.getInstance().add(centralDataInfoDetailsDO);
    }

}
