/*
 * Checks the remote-control settings pages: the list of methods, the edit form offered only for
 * method 1, the status toggle, the web remote settings form with its port check, and the refusal
 * of guests. Expected values are read directly through ResourcesUtil rather than from the pages.
 * Audit rows in AdminAuditHistoryDiff are counted per column name, to show that a real change is
 * audited and a repeated one is not.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.WebTestBase;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RemoteControlSettingsTest extends WebTestBase {

    private static String value(String table, String column, String keyColumn, Object key) throws Exception {
        // Fetches the rows of table whose keyColumn matches key and returns the column value of
        // the first one, converted with String.valueOf.
        DataObject dataObject = ResourcesUtil.getInstance().get(table, new Criteria(Column.getColumn(table, keyColumn), key, 0));
        return String.valueOf(dataObject.getFirstValue(table, column));
    }

    private static int auditDiffs(String column) throws Exception {
        // Number of audit diff rows recorded so far under the given column name, across every
        // audit in the database.
        return ResourcesUtil.getInstance().get("AdminAuditHistoryDiff", new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"), column, 0)).size("AdminAuditHistoryDiff");
    }

    @Test
    void viewListsTheMethodsWithTheirState() throws Exception {
        String page = get("administrator", "/RCSettingsAction.do");
        // Method 1 is listed as Web Remote and enabled, and a UEM Product method is listed as
        // well.
        assertTrue(page.contains("<td>1</td><td>Web Remote</td><td>Web Remote</td><td>true</td>"), page);
        assertTrue(page.contains("<td>UEM Product</td>"), page);
    }

    @Test
    void editShowsTheWebRemoteSettingsOnlyForWebRemote() throws Exception {
        String page = get("administrator", "/RCSettingsAction.do?action=edit&rdsId=1");
        // Method 1's edit page shows this host's name and the stored port and cleanup days.
        assertTrue(page.contains("Server name: " + InetAddress.getLocalHost().getHostName() + "<"), page);
        assertTrue(page.contains("name=\"serverPort\" value=\"" + value("GatewayConf", "PARAMVALUE", "PARAMETER", "serverPort") + "\""), page);
        assertTrue(page.contains("name=\"cleanUpDays\" value=\"" + value("GlobalConfig", "PARAMVALUE", "CATEGORY", "WEBREMOTE") + "\""), page);
        // Editing method 2 is refused.
        assertTrue(get("administrator", "/RCSettingsAction.do?action=edit&rdsId=2").contains("<h1>Not allowed</h1>"));
    }

    @Test
    void changeStatusSetsTheFlagAndAuditsOnlyAChange() throws Exception {
        JSONObject answer = new JSONObject(get("administrator", "/RCSettingsAction.do?action=changeStatus&changeStatus=true&rdsId=3"));
        // The JSON answer echoes the status, the new flag and the method id.
        assertEquals("SUCCESS|true|3", answer.get("STATUS") + "|" + answer.get("ISENABLED") + "|" + answer.get("RDSID"));
        assertEquals("TRUE", value("RdsMethods", "ISENABLED", "RDSID", 3L).toUpperCase());
        // Enabling method 3 records one isenabled diff.
        int audits = auditDiffs("isenabled");
        assertEquals(1, audits);
        get("administrator", "/RCSettingsAction.do?action=changeStatus&changeStatus=true&rdsId=3");
        // Enabling it again leaves the audit count unchanged.
        assertEquals(audits, auditDiffs("isenabled"));
        // Without an rdsId the answer is an empty JSON object.
        assertEquals("{}", get("administrator", "/RCSettingsAction.do?action=changeStatus&changeStatus=true"));
    }

    @Test
    void submitSavesTheSettingsAndRefusesAnInvalidPort() throws Exception {
        // Checkboxes are sent as "on"; sessionRecording is stored as "1" and webRDP as "true".
        String page = post("administrator", "/WebRemoteSettingsAction.do", form("action", "Submit", "serverPort", "9443",
                "sessionRecording", "on", "webRDP", "on", "rdpDefaultPort", "3390", "cleanUpDays", "15"));
        assertTrue(page.contains("The web remote settings have been saved."), page);
        assertEquals("9443", value("GatewayConf", "PARAMVALUE", "PARAMETER", "serverPort"));
        assertEquals("1", value("GatewayConf", "PARAMVALUE", "PARAMETER", "sessionRecording"));
        assertEquals("true", value("GatewayConf", "PARAMVALUE", "PARAMETER", "webRDP"));
        assertEquals("3390", value("GatewayConf", "PARAMVALUE", "PARAMETER", "rdpDefaultPort"));
        assertEquals("15", value("GlobalConfig", "PARAMVALUE", "CATEGORY", "WEBREMOTE"));
        // Each of the five changed settings has exactly one diff under its own column name.
        for (String field : new String[]{"server_port", "session_recording", "web_rdp", "rdp_default_port", "web_remote_cleanup"}) {
            assertEquals(1, auditDiffs(field), field);
        }
        // Port 70000 is above 65535, so the whole submit is refused and not even cleanUpDays
        // changes.
        page = post("administrator", "/WebRemoteSettingsAction.do", form("action", "Submit", "serverPort", "70000", "cleanUpDays", "5"));
        assertTrue(page.contains("The port must be a number from 1 to 65535."), page);
        assertEquals("9443", value("GatewayConf", "PARAMVALUE", "PARAMETER", "serverPort"));
        assertEquals("15", value("GlobalConfig", "PARAMVALUE", "CATEGORY", "WEBREMOTE"));
        // This submit leaves webRDP out, so the flag is off afterwards; the refused submit that
        // follows must not turn it back on.
        post("administrator", "/WebRemoteSettingsAction.do", form("action", "Submit", "serverPort", "9443", "sessionRecording", "on", "cleanUpDays", "15"));
        // The server port is valid this time but rdpDefaultPort is out of range, which gets the
        // same message.
        page = post("administrator", "/WebRemoteSettingsAction.do", form("action", "Submit", "serverPort", "9443", "sessionRecording", "on", "webRDP", "on", "rdpDefaultPort", "70000", "cleanUpDays", "15"));
        assertTrue(page.contains("The port must be a number from 1 to 65535."), page);
        assertFalse(get("administrator", "/RCSettingsAction.do?action=edit&rdsId=1").contains("name=\"webRDP\" checked"));
    }

    @Test
    void portCheckAnswersWhetherThePortIsFree() throws Exception {
        // A port held by an open socket is reported as not free, in an XML body sent as text/xml.
        try (ServerSocket taken = new ServerSocket(0)) {
            HttpResponse<String> answer = send("GET", "administrator", "/WebRemoteSettingsAction.do?action=portcheck&serverPortCheck=" + taken.getLocalPort(), null);
            assertEquals("<status>false</status>", answer.body());
            assertTrue(answer.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
        }
        int free;
        // Bind a socket, then close it, to get a port that was free a moment ago; another process
        // could still take it before the check.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        assertEquals("<status>true</status>", get("administrator", "/WebRemoteSettingsAction.do?action=portcheck&serverPortCheck=" + free));
        // Port 0 is answered as not free.
        assertEquals("<status>false</status>", get("administrator", "/WebRemoteSettingsAction.do?action=portcheck&serverPortCheck=0"));
    }

    @Test
    void guestIsRefused() throws Exception {
        assertTrue(get("guest", "/RCSettingsAction.do").contains("<h1>Not allowed</h1>"));
        assertTrue(post("guest", "/WebRemoteSettingsAction.do", form("action", "Submit", "serverPort", "1")).contains("<h1>Not allowed</h1>"));
        // The guest's submit of port 1 must not reach the stored setting.
        assertFalse("1".equals(value("GatewayConf", "PARAMVALUE", "PARAMETER", "serverPort")));
    }
}
