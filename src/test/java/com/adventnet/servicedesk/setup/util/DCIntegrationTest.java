/*
 * Tests the integration with an endpoint-management server, played by a UEMServer stub on a free
 * port that records what it receives in its remoteOffices, mailSettings and promptSettings fields.
 * Before all tests, the integration is switched on in GlobalConfig with the stub's address, port
 * and API key. Because the stub and these settings are shared by the whole class, any test that
 * changes them restores them in a finally block. Covered are the connection test, API key
 * validation, build check, site sync, mail settings push, remote control links, keeping the first
 * https certificate seen, and the behaviour with the integration switched off.
 */
package com.adventnet.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.WebTestBase;
import com.calvodex.uem.UEMServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DCIntegrationTest extends WebTestBase {

    private static UEMServer uem;

    @BeforeAll
    static void startEndpointServer() throws Exception {
        // The stub gets port 0, the API key, a build string and a licence edition; the key must
        // match the API_KEY row stored below.
        uem = new UEMServer(0, "key123", "112230401", "Enterprise");
        // A plain INSERT, so these rows must not exist yet; PORT is the port the stub actually
        // bound.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Integrations', 'UEM Products', 'true'), ('Integrations', 'ProductName', 'Endpoint Central'),"
                + " ('UEM Products', 'SERVICE_ENABLED', 'true'), ('UEM Products', 'SERVER', '127.0.0.1'), ('UEM Products', 'PORT', ?), ('UEM Products', 'API_KEY', 'key123')", String.valueOf(uem.getPort()));
    }

    @AfterAll
    static void stopEndpointServer() {
        uem.stop();
    }

    private static String page(String query) throws Exception {
        return get("administrator", "/DCServerSettings.do?" + query);
    }

    private static void setting(String category, String parameter, String value) throws Exception {
        // Overwrites an existing value; if no row matches, nothing changes.
        sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = ? AND PARAMETER = ?", value, category, parameter);
    }

    @Test
    void connectionTestSaysTheServerIsRunning() throws Exception {
        assertTrue(page("action=testConnection").contains("isServerRunning: true"));
    }

    @Test
    void aValidKeyIsValidAndAWrongOneIsNot() throws Exception {
        assertTrue(page("action=validateAPIKey").contains("isAPIvalid: true"));
        // A key the stub will reject; the finally block puts the right one back for the other
        // tests.
        setting("UEM Products", "API_KEY", "wrong");
        try {
            String answer = page("action=validateAPIKey");
            assertTrue(answer.contains("isAPIvalid: false") && answer.contains("The API key is not valid for Endpoint Central."), answer);
        } finally {
            setting("UEM Products", "API_KEY", "key123");
        }
    }

    @Test
    void buildCheckStoresCompatibilityAndLicence() throws Exception {
        page("action=checkBuild");
        // The check stores compatibility and licence under DESKTOPCENTRAL; ordering by parameter
        // fixes which row comes first.
        List<Object[]> rows = sql("SELECT PARAMETER, PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DESKTOPCENTRAL' ORDER BY PARAMETER");
        assertEquals("DC_COMPATABLE_BUILD=true DC_LICENSE=Enterprise", rows.get(0)[0] + "=" + rows.get(0)[1] + " " + rows.get(1)[0] + "=" + rows.get(1)[1]);
    }

    @Test
    void sitesBecomeRemoteOfficesAndARenameFollows() throws Exception {
        page("action=syncSites");
        // The sync sends the sites to the stub as remote offices.
        assertTrue(uem.remoteOffices.containsAll(List.of("Main Site", "Head Office", "Branch Office")), uem.remoteOffices.toString());
        // The rename and the added site reach the stub as well: the new names appear, the old one
        // is gone, and the rename is stored on the organization row.
        post("administrator", "/DCServerSettings.do", form("action", "renameSite", "siteId", "502", "siteName", "Branch East"));
        post("administrator", "/DCServerSettings.do", form("action", "addSite", "siteName", "Lab"));
        assertTrue(uem.remoteOffices.containsAll(List.of("Branch East", "Lab")) && !uem.remoteOffices.contains("Branch Office"), uem.remoteOffices.toString());
        assertEquals("Branch East", sql("SELECT NAME FROM SDOrganization WHERE ORG_ID = 502").get(0)[0]);
    }

    @Test
    void savedMailSettingsReachTheServerWithTheTicket() throws Exception {
        String answer = post("administrator", "/EMailDef.do", form("mailType", "outgoing", "mode", "save", "outgoingHost", "smtp.example.com", "outgoingPort", "587",
                "outgoingEmailType", "SMTP", "senderName", "Help Desk", "fromEmail", "help@example.com", "requireAuthentication", "true", "smtpUserName", "mailer", "smtpPassword", "s3cret"));
        // Saving outgoing mail settings pushes them to the stub with smtpsEnabled "false" and a
        // ticket value.
        assertTrue(answer.contains("value=\"smtp.example.com\""), answer);
        assertEquals("smtp.example.com|587|mailer|s3cret|false", String.join("|", uem.mailSettings.get("smtpHost"), uem.mailSettings.get("smtpPort"),
                uem.mailSettings.get("smtpUserName"), uem.mailSettings.get("smtpPassword"), uem.mailSettings.get("smtpsEnabled")));
        assertTrue(uem.mailSettings.containsKey("ticket"));
        assertEquals("smtp.example.com", sql("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'MailServer' AND PARAMETER = 'SERVERNAME'").get(0)[0]);
        // A save with an empty password keeps the stored one, both locally and in what is pushed.
        post("administrator", "/EMailDef.do", form("mode", "save", "outgoingHost", "smtp.example.com", "requireAuthentication", "true", "smtpUserName", "mailer", "smtpPassword", ""));
        assertEquals("s3cret|s3cret", uem.mailSettings.get("smtpPassword") + "|" + sql("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'MailServer' AND PARAMETER = 'PASSWORD'").get(0)[0]);
    }

    @Test
    void remoteControlNeedsItsMethodThenBuildsTheUrlAndPushesThePrompt() throws Exception {
        // While the UEM Product method is disabled, no remote control link is offered.
        assertFalse(page("action=remoteControl&wsId=501&wsName=ws-hq-1").contains("Remote control: <a"));
        sql("UPDATE RdsMethods SET ISENABLED = TRUE WHERE NAME = 'UEM Product'");
        page("action=checkBuild");
        String answer = page("action=remoteControl&wsId=501&wsName=ws-hq-1&workOrderId=7");
        assertTrue(answer.contains("isDisableHeader: false"), answer);
        // Takes the link's href from the page and turns the HTML character references for :, /, ?,
        // = and & back into characters before matching.
        String url = answer.replaceAll("(?s).*Remote control: <a href=\"([^\"]*)\".*", "$1").replace("&#x3a;", ":").replace("&#x2f;", "/").replace("&#x3f;", "?").replace("&#x3d;", "=").replace("&#x26;", "&");
        // The link points at the stub's port with the connect action, the computer name and the
        // prompt flag, and it carries the workstation id, user id, work order and a ticket.
        assertTrue(url.startsWith("http://127.0.0.1:" + uem.getPort() + "/rdsRemoteControl.do?actionToCall=connect&computerName=ws-hq-1&dName=CORP&isPromptUser=true&"), url);
        assertTrue(url.contains("&wsIdStr=501&userId=1&workOrderId=7&integrationMode=true&ticket="), url);
        // Turning the prompt off for workstation 503 is pushed to the stub under a
        // domain-qualified computer name and stored on SystemInfo.
        post("administrator", "/DCServerSettings.do", form("action", "rdsPrompt", "wsId", "503", "isPrompt", "false"));
        assertEquals("false", uem.promptSettings.get("SALES\\ws-br-1"));
        assertEquals(false, sql("SELECT ISPROMPTUSER FROM SystemInfo WHERE WORKSTATIONID = 503").get(0)[0]);
    }

    /** An https server on 127.0.0.1 (port 0: any) with a new self-signed certificate, answering 200. */
    private static HttpsServer httpsServer(int port) throws Exception {
        File keys = new File(Files.createTempDirectory("uemcert").toFile(), "server.p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "uem", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret123", "-keypass", "secret123").inheritIO().start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret123".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret123".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and a null random source take the
        // defaults, which is enough for a server.
        context.init(kmf.getKeyManagers(), null, null);
        // Backlog 0 takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // Every path answers 200; a length of -1 means no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void overHttpsTheFirstCertificateIsKeptAndAnotherOneIsRefused() throws Exception {
        HttpsServer server = httpsServer(0);
        int port = server.getAddress().getPort();
        // No PROTOCOL row exists until here, so it is inserted, and the finally block deletes it
        // again.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UEM Products', 'PROTOCOL', 'https')");
        setting("UEM Products", "PORT", String.valueOf(port));
        try {
            // Two connections to the same certificate both succeed.
            assertTrue(page("action=testConnection").contains("isServerRunning: true"));
            assertTrue(page("action=testConnection").contains("isServerRunning: true"));
            server.stop(0);
            // A new server on the same port presents a different, freshly made certificate, and
            // the connection test then reports not running.
            server = httpsServer(port);
            assertTrue(page("action=testConnection").contains("isServerRunning: false"));
        } finally {
            // Stops whichever server is current and restores the plain settings and the stub's
            // port for the other tests.
            server.stop(0);
            sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'UEM Products' AND PARAMETER = 'PROTOCOL'");
            setting("UEM Products", "PORT", String.valueOf(uem.getPort()));
        }
    }

    @Test
    void withTheIntegrationOffNothingReachesTheServer() throws Exception {
        // Switches the integration off for this test only.
        setting("Integrations", "UEM Products", "false");
        try {
            // The stub's office count is taken first, to show that neither the sync nor the added
            // site reached it.
            int offices = uem.remoteOffices.size();
            assertTrue(page("action=syncSites").contains("The endpoint-management integration is off"));
            post("administrator", "/DCServerSettings.do", form("action", "addSite", "siteName", "Depot"));
            String mail = post("administrator", "/EMailDef.do", form("mode", "save", "outgoingHost", "mail.off.example"));
            // The mail save reports that the settings are not sent, and the stub's mailSettings
            // keep their earlier host.
            assertTrue(mail.contains("the settings are not sent to its server"), mail);
            assertEquals(offices, uem.remoteOffices.size());
            assertFalse("mail.off.example".equals(uem.mailSettings.get("smtpHost")));
        } finally {
            setting("Integrations", "UEM Products", "true");
        }
    }
}
