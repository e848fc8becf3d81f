/*
 * Exercises the device export, its push to a central receiver and the import into a site, using
 * static helpers and the SQL and HTTP helpers of the base class. Setup points the central server
 * settings at this instance's own port with API key key-1, so every push comes back here. Exported
 * zips are read from the exportimport directory under server.home. Tests that change the central
 * port, the stored key, the build value, the Assets module or the remote flag restore the old
 * value in a finally block, because other tests rely on it. Pushed data is imported after the push
 * returns, so waitForImport polls the newest CentralDataInfo row.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.asset.task.RemoteDataPushTask;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.calvodex.servicedesk.WebTestBase;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * One instance plays both sides: as a remote site server it pushes to its own central receiver.
 */
class ExportImportTest extends WebTestBase {

    static {
        // Runs when the class loads, so the value is in place before the @BeforeAll setup and
        // every test; the polling loops below give each scheduled run up to 20 seconds.
        System.setProperty("taskengine.poll.seconds", "1");
    }

    /**
     * With per-method lifecycle off, one SMTP server on a free port serves the whole class; the
     * scheduled-push test points the mail settings at that port and reads the messages it
     * received.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    static String port;

    @BeforeAll
    static void remoteData() throws Exception {
        port = baseUrl.substring(baseUrl.lastIndexOf(':') + 1);
        sql("INSERT INTO APIKeys (APIKEY, USERID) VALUES ('key-1', 1)");
        // The central server is this instance on its own port, using the key stored above for user
        // 1, so pushes, connection tests and site lookups are answered locally.
        sql("INSERT INTO CentralServerSettings (SITENAME, SERVERNAME, SERVERPORT, APIKEY) VALUES ('Branch Office', '127.0.0.1', ?, 'key-1')", Long.valueOf(port));
        // The IP is stored with zero-padded octets; the import test expects it back as 10.0.0.1.
        sql("INSERT INTO NetworkInfo (WORKSTATIONID, IPADDRESS) VALUES (501, '010.000.000.001')");
        sql("INSERT INTO MemoryInfo (WORKSTATIONID, TOTALMEMORY) VALUES (501, 8192)");
        // 501 is a VM host and 502 its VM, linked by a VMHOST_VMS_SCAN relationship that the
        // import test looks for again.
        sql("INSERT INTO VMHosts (WORKSTATIONID, SERVERTYPEID) VALUES (501, 1)");
        sql("INSERT INTO VMInfo (WORKSTATIONID, HOSTID, VMNAME) VALUES (502, 501, 'vm-2')");
        sql("INSERT INTO CIRelationships (CIID, CIID2, RELATIONSHIPTEXT) VALUES (501, 502, 'VMHOST_VMS_SCAN')");
        // A router CI with its attribute row, component and resource, all under id 900, which the
        // import test finds again by name and attribute.
        sql("INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (900, 'router-1', 16)");
        sql("INSERT INTO CI_Router (CIID, ATTRIBUTE_1) VALUES (900, 'fw 2.1')");
        sql("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (900, 'Cisco 800', 10)");
        sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, CIID, COMPONENTID) VALUES (900, 'router-1', 900, 900)");
        // User 900 gets the full chain from AaaUser through login, account and password, so the
        // import test can find the user again together with its login name.
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (900, 'Mia Wong')");
        sql("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) VALUES (900, 'Mia', 'ACTIVE')");
        sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (900, 900, 'mia', '-')");
        sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (900, 900)");
        sql("INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, SALT) VALUES (900, 'hash', 'salt')");
        sql("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (900, 900)");
    }

    /**
     * Lists the entry names of an exported zip with each underscore-plus-digits run replaced by
     * _N, so scandata_workstation_501.xml compares as scandata_workstation_N.xml whatever ids the
     * data holds.
     */
    static List<String> entries(String zip) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipFile file = new ZipFile(new File(System.getProperty("server.home"), "exportimport/" + zip))) {
            file.stream().forEach(e -> names.add(e.getName().replaceAll("_\\d+", "_N")));
        }
        return names;
    }

    /** The status of the newest data received, once imported. */
    static String waitForImport() throws Exception {
        String newest = "SELECT IMPORTSTATUS, COMMENTS FROM CentralDataInfo ORDER BY CENTRALDATAID DESC LIMIT 1";
        // Polls up to 100 times at 200 ms, 20 seconds in all, while the newest row is still
        // Received or Processing, then answers status and comments joined by a space, e.g.
        // Partially Imported 4 users. It needs at least one row, else get(0) throws.
        for (int i = 0; i < 100 && List.of("Received", "Processing").contains(sql(newest).get(0)[0]); i++) {
            Thread.sleep(200);
        }
        Object[] row = sql(newest).get(0);
        return row[0] + " " + row[1];
    }

    @Test
    void pushedExportIsImportedIntoTheSite() throws Exception {
        // The export writes the zip under server.home/exportimport and returns its name, which
        // entries() and upload() resolve again.
        String zip = ExportImportUtil.getInstance().exportDevices();
        assertTrue(entries(zip).containsAll(List.of("buildInfo.xml", "ProductTypes.xml", "scandata_domainInfo.xml", "scandata_workstation_N.xml",
                "scandata_networkdevices_N_N.xml", "scandata_user_N.xml", "scandata_vmrelationships.xml")), entries(zip).toString());
        // Deleting the exported devices and the user means the lookups below can only pass if the
        // import recreates them.
        sql("DELETE FROM SystemInfo WHERE WORKSTATIONID IN (501, 502)");
        sql("DELETE FROM Resources WHERE RESOURCEID IN (501, 502, 900)");
        sql("DELETE FROM CI WHERE CIID IN (501, 502, 900)");
        sql("DELETE FROM AaaUser WHERE USER_ID = 900");
        // Pushes the zip to the configured central server, which is this instance, so one run both
        // records the push in RemoteDataInfo and receives the data as a CentralDataInfo row.
        ExportImportUtil.getInstance().sendDataToServer(zip, false, 1, new JSONObject());
        assertEquals(1, sql("SELECT * FROM RemoteDataInfo WHERE DATAPUSHSTATUS = 'SUCCESS'").size());
        assertEquals("Partially Imported 4 users", waitForImport());
        // The router must come back in site 502 with its CI_Router attribute intact.
        assertEquals(1, sql("SELECT * FROM Resources r JOIN ResourceLocation l ON l.RESOURCEID = r.RESOURCEID JOIN CI_Router c ON c.CIID = r.CIID WHERE r.RESOURCENAME = 'router-1' AND l.SITEID = 502 AND c.ATTRIBUTE_1 = 'fw 2.1'").size());
        // The host is found by name in site 502; its resource id and CI id are reused below for
        // the relationship and REST checks.
        Object[] host = sql("SELECT r.RESOURCEID, r.CIID, n.IPADDRESS, m.TOTALMEMORY FROM Resources r JOIN ResourceLocation l ON l.RESOURCEID = r.RESOURCEID JOIN NetworkInfo n ON n.WORKSTATIONID = r.RESOURCEID JOIN MemoryInfo m ON m.WORKSTATIONID = r.RESOURCEID WHERE r.RESOURCENAME = 'ws-hq-1' AND l.SITEID = 502").get(0);
        assertEquals("10.0.0.1 8192", host[2] + " " + host[3]);
        // The VM relationship must run from the imported host's CI to the resource named ws-hq-2.
        assertEquals(1, sql("SELECT * FROM CIRelationships c JOIN Resources r ON r.CIID = c.CIID2 WHERE c.CIID = ? AND r.RESOURCENAME = 'ws-hq-2' AND c.RELATIONSHIPTEXT = 'VMHOST_VMS_SCAN'", host[1]).size());
        assertEquals(1, sql("SELECT * FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID WHERE u.FIRST_NAME = 'Mia Wong' AND l.NAME = 'mia'").size());
        String list = get("administrator", "/api/v3/workstations?input_data=" + java.net.URLEncoder.encode("{\"list_info\":{\"row_count\":50}}", "UTF-8"));
        // The trailing comma keeps an id of 5 from matching a longer id such as 501 in the
        // listing.
        assertTrue(list.contains("\"id\":" + host[0] + ","), list);
    }

    @Test
    void receiverRefusesAWrongKeyAndAnIncompatibleBuild() throws Exception {
        // GetSites with an unknown key is refused with 401, and the reason is carried in the Error
        // header.
        HttpResponse<String> wrongKey = send("POST", "guest", "/discoveryServlet/RemoteDataServlet?apiKey=nokey&operation=GetSites&buildnumber=14000", "");
        assertEquals("401 Authentication Failed", wrongKey.statusCode() + " " + wrongKey.headers().firstValue("Error").orElse(""));
        // A push from build 13000 is refused with 409, and the message names 14000 as the build to
        // upgrade to.
        HttpResponse<String> oldBuild = send("POST", "guest", "/discoveryServlet/RemoteDataServlet?apiKey=key-1&operation=PushData&buildnumber=13000", "");
        assertEquals("409 Build doesnt match, upgrade remote:14000", oldBuild.statusCode() + " " + oldBuild.headers().firstValue("Error").orElse(""));
        String zip = ExportImportUtil.getInstance().exportDevices();
        // Raising the stored build value to 15000 makes the freshly exported zip incompatible;
        // finally puts back 14000, the build at which later tests push and upload.
        sql("UPDATE GlobalConfig SET PARAMVALUE = '15000' WHERE CATEGORY = 'DISTRIBUTEDASSETSCANINFO'");
        try {
            assertTrue(upload("/ExportImport.do", zip).body().contains("Importing the data failed."));
        } finally {
            sql("UPDATE GlobalConfig SET PARAMVALUE = '14000' WHERE CATEGORY = 'DISTRIBUTEDASSETSCANINFO'");
        }
        // After the refused import, exportimport may hold no file or folder named scandata
        // followed by exactly seven _digits groups.
        assertEquals(0, new File(System.getProperty("server.home"), "exportimport").listFiles(f -> f.getName().matches("scandata(_\\d+){7}")).length);
    }

    @Test
    void scheduledPushToAStoppedCentralServerIsRecordedAndMailed() throws Exception {
        // MERGE keyed on category and parameter creates or overwrites the mail server host, the
        // GreenMail port and the notify address.
        sql("MERGE INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) KEY (CATEGORY, PARAMETER) VALUES ('MailServer', 'SERVERNAME', '127.0.0.1'), ('MailServer', 'PORT', ?), ('RemoteDataSchedule', 'NOTIFYTO', 'admin@example.com')",
                String.valueOf(greenMail.getSmtp().getPort()));
        // Port 1 makes the push fail to connect; finally restores the real port, because other
        // tests push to it.
        sql("UPDATE CentralServerSettings SET SERVERPORT = 1");
        try {
            // Called directly rather than through the scheduler; the asserts after it expect the
            // failure row and the mail to exist once it returns.
            new RemoteDataPushTask().executeTask(null);
        } finally {
            sql("UPDATE CentralServerSettings SET SERVERPORT = ?", Long.valueOf(port));
        }
        assertEquals(1, sql("SELECT * FROM RemoteDataInfo WHERE DATAPUSHSTATUS = 'FAILED' AND DATAPUSHCOMMENTS LIKE '%Unable to connect the central server%'").size());
        // The failure mail must reach the configured notify address as its first recipient.
        assertEquals("admin@example.com", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    /** Runs the remote page's requests with this instance as a remote site server. */
    static String remote(String body) throws Exception {
        // The flag is static and shared by the whole server, so finally must clear it even when
        // the request throws, or later tests would run in remote mode.
        AssetUtil.isRemote = true;
        try {
            // A null body fetches the ExportImport setup page by GET; any other body is posted as
            // a form to ExportImport.do.
            return body == null ? get("administrator", "/SetUpWizard.do?forwardTo=ExportImport") : post("administrator", "/ExportImport.do", body);
        } finally {
            AssetUtil.isRemote = false;
        }
    }

    @Test
    void savedScheduleRunsTheExportAndPush() throws Exception {
        // The start date is tomorrow, computed at run time, so the schedule always lies in the
        // future when it is saved.
        String page = remote(form("remoteScheduleStatus", "enabled", "days", "1", "remoteScheduleStartDate", LocalDate.now().plusDays(1).toString(),
                "hours", "2", "minutes", "30", "mailto", "admin@example.com", "submit", "Save"));
        assertTrue(page.contains("Settings saved.") && page.contains("Central server configured: true"), page);
        // A fresh GET shows the saved mail address, which proves the settings were stored.
        assertTrue(remote(null).contains("value=\"admin@example.com\""));
        // Zero days and an empty start date must each be rejected.
        assertTrue(remote(form("remoteScheduleStatus", "enabled", "days", "0", "hours", "2", "minutes", "30", "submit", "Save")).contains("The schedule was not saved"));
        assertTrue(remote(form("remoteScheduleStatus", "enabled", "days", "1", "remoteScheduleStartDate", "", "hours", "2", "minutes", "30", "submit", "Save")).contains("The schedule was not saved"));
        // Moving task 18's schedule one second into the past makes it due; the loop then waits up
        // to 20 seconds for a successful push.
        sql("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('SECOND', -1, CURRENT_TIMESTAMP) WHERE TASK_ID = 18");
        for (int i = 0; i < 100 && sql("SELECT * FROM RemoteDataInfo WHERE DATAPUSHSTATUS = 'SUCCESS'").isEmpty(); i++) {
            Thread.sleep(200);
        }
        // The success comment names the pushed file and starts with Data scandata_.
        assertTrue(((String) sql("SELECT DATAPUSHCOMMENTS FROM RemoteDataInfo WHERE DATAPUSHSTATUS = 'SUCCESS'").get(0)[0]).startsWith("Data scandata_"));
        assertTrue(waitForImport().startsWith("Partially Imported"));
    }

    @Test
    void connectionTestAndSiteListAskTheCentralServer() throws Exception {
        // With an empty apiKey field the stored key is what decides: 200 while it matches, 5000
        // when nothing listens on port 1, and 401 once the stored key is changed below.
        assertEquals("{\"status\":200}", remote(form("operation", "testConnection", "serverName", "127.0.0.1", "serverPort", port, "serverProtocol", "http", "apiKey", "")));
        assertEquals("{\"status\":5000}", remote(form("operation", "testConnection", "serverName", "127.0.0.1", "serverPort", "1", "serverProtocol", "http", "apiKey", "")));
        sql("UPDATE CentralServerSettings SET APIKEY = 'other-key'");
        try {
            assertEquals("{\"status\":401}", remote(form("operation", "testConnection", "serverName", "127.0.0.1", "serverPort", port, "serverProtocol", "http", "apiKey", "")));
        } finally {
            sql("UPDATE CentralServerSettings SET APIKEY = 'key-1'");
        }
        // The site list is a JSON object that maps site id 502 to its name.
        JSONObject sites = new JSONObject(remote(form("operation", "getRemoteSites")));
        assertEquals("Branch Office", sites.getJSONObject("sites").getString("502"));
    }

    /**
     * Builds a multipart form by hand with site 502, submit Import and the zip read from
     * server.home/exportimport, then posts it with basic authentication as administrator.
     */
    static HttpResponse<String> upload(String path, String zip) throws Exception {
        String boundary = "b0undary";
        byte[] file = Files.readAllBytes(new File(System.getProperty("server.home"), "exportimport/" + zip).toPath());
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"site\"\r\n\r\n502\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"submit\"\r\n\r\nImport\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + zip + "\"\r\nContent-Type: application/zip\r\n\r\n";
        // The closing delimiter is CRLF, then the boundary with two trailing dashes, then CRLF.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // head.length() serves as the byte count of the header, which holds only while that text,
        // the zip name included, is ASCII.
        byte[] body = new byte[head.length() + file.length + tail.length];
        System.arraycopy(head.getBytes(StandardCharsets.UTF_8), 0, body, 0, head.length());
        System.arraycopy(file, 0, body, head.length(), file.length);
        System.arraycopy(tail, 0, body, head.length() + file.length, tail.length);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void uploadImportsAndDeleteRemovesTheFile() throws Exception {
        String zip = ExportImportUtil.getInstance().exportDevices();
        // Reads the private static running flag by reflection and sets it, so the upload meets a
        // compliance calculation in progress; finally clears it for the rest of the run.
        java.lang.reflect.Field field = ComplianceCalculationUtil.class.getDeclaredField("running");
        field.setAccessible(true);
        AtomicBoolean running = (AtomicBoolean) field.get(null);
        running.set(true);
        try {
            HttpResponse<String> r = upload("/ExportImport.do", zip);
            assertTrue(r.body().contains("Software compliance is being calculated"), r.statusCode() + r.body());
        } finally {
            running.set(false);
        }
        // The refused import is logged once in SystemLog.
        assertEquals(1, sql("SELECT * FROM SystemLog WHERE MESSAGE LIKE '%Schedule compliance is running%'").size());
        String page = upload("/ExportImport.do", zip).body();
        // The second upload runs with the flag clear and imports everything but the users.
        assertTrue(page.contains("The data was imported, except for: 4 users."), page);
        Object[] row = sql("SELECT CENTRALDATAID, DATA, IMPORTSTATUS FROM CentralDataInfo ORDER BY CENTRALDATAID DESC").get(0);
        assertEquals("Partially Imported", row[2]);
        // Uploaded data is kept under bin/exportimport, not under remotedata, where pushed data
        // goes.
        File stored = new File(System.getProperty("server.home"), "bin/exportimport/" + row[1]);
        assertTrue(stored.exists() && !new File(System.getProperty("server.home"), "remotedata/" + row[1]).exists());
        // the same zip pushed: its own name, and deleting its row leaves the upload's file
        Files.copy(stored.toPath(), new File(System.getProperty("server.home"), "exportimport/" + row[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // upload() reads from exportimport, hence the copy above; posting the file to the receiver
        // with key-1 and build 14000 counts as a push and is answered with 200.
        assertEquals(200, upload("/discoveryServlet/RemoteDataServlet?apiKey=key-1&operation=PushData&buildnumber=14000", (String) row[1]).statusCode());
        waitForImport();
        // The push made a new newest row, and its file sits under remotedata.
        Object[] pushedRow = sql("SELECT CENTRALDATAID, DATA FROM CentralDataInfo ORDER BY CENTRALDATAID DESC").get(0);
        File pushed = new File(System.getProperty("server.home"), "remotedata/" + pushedRow[1]);
        assertTrue(pushed.exists());
        // Deleting the pushed row removes only its own file and leaves the upload's stored copy.
        assertTrue(post("administrator", "/ExportImport.do", form("delete", "Delete", "checkbox", pushedRow[0].toString())).contains("The data was deleted."));
        assertTrue(stored.exists() && !pushed.exists());
        // Deleting the upload's row then removes both its file and its CentralDataInfo row.
        assertTrue(post("administrator", "/ExportImport.do", form("delete", "Delete", "checkbox", row[0].toString())).contains("The data was deleted."));
        assertTrue(!stored.exists() && sql("SELECT * FROM CentralDataInfo WHERE CENTRALDATAID = ?", row[0]).isEmpty());
    }

    @Test
    void withoutTheAssetsModuleThePageAnswersAuthError() throws Exception {
        // With the Assets module off the page answers Not allowed; finally turns the module back
        // on for the other tests.
        sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'Modules' AND PARAMETER = 'Assets'");
        try {
            assertTrue(get("administrator", "/SetUpWizard.do?forwardTo=ExportImport").contains("Not allowed"));
        } finally {
            sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'Modules' AND PARAMETER = 'Assets'");
        }
    }
}
