/*
 * Drives the network action page with posted forms and checks what it stores in
 * DiscoveryConfiguration, NetworkCredentials and the audit tables. addNetwork saves a network and
 * reads its id back from the page, and rows fetches the table rows for one column value so each
 * test can inspect them. Credential fields set to -1 save nothing, which is why the add test
 * expects three credential rows.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.WebTestBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class NetworkActionTest extends WebTestBase {

    private static final String URL = "/NetworkAction.do";

    /**
     * Answers a DataObject holding the rows of table whose column equals value, so a test can read
     * back what the action wrote.
     */
    private static DataObject rows(String table, String column, Object value) throws Exception {
        return ResourcesUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, 0));
    }

    /** Saves a single network with a Windows credential and two Linux ones; answers its id. */
    private static long addNetwork(String name) throws Exception {
        // credential_2 is sent twice, so one field can carry several credentials; the two -1
        // fields add none.
        String page = post("administrator", URL, form("saveButton", "Save", "name", name, "description", "Lab",
                "credential_1", "1", "credential_2", "2", "credential_2", "3", "credential_3", "-1", "credential_4", "-1"));
        // The page must print networkId followed by the new id; if it does not, the assertion
        // shows the page.
        Matcher m = Pattern.compile("networkId (\\d+)").matcher(page);
        assertTrue(m.find(), page);
        return Long.parseLong(m.group(1));
    }

    @Test
    void pageOffersTheCredentialsOfEachDeviceType() throws Exception {
        String page = get("administrator", URL);
        assertTrue(page.contains("name=\"credential_2\""), page);
        assertTrue(page.contains("Linux root Telnet"), page);
        // Switch credentials are offered for SSH and SNMP but not for Telnet, while Linux does get
        // a Telnet one.
        assertTrue(page.contains("Switch admin SSH") && page.contains("Switch community SNMP"), page);
        assertFalse(page.contains("Switch admin Telnet"), page);
    }

    @Test
    void addSavesTheNetworkWithItsCredentials() throws Exception {
        long id = addNetwork("192.168.5.0");
        Row row = rows("DiscoveryConfiguration", "NETWORKID", id).getRow("DiscoveryConfiguration");
        assertEquals("192.168.5.0|192.168.5.1|192.168.5.255|Lab|false", row.get("NETWORKADDRESS") + "|" + row.get("FROMIPADDRESS") + "|"
                + row.get("TOIPADDRESS") + "|" + row.get("DESCRIPTION") + "|" + row.get("ISRANGESCAN"));
        // Credentials 1, 2 and 3 give three rows.
        assertEquals(3, rows("NetworkCredentials", "NETWORKID", id).size("NetworkCredentials"));
        assertEquals("add", rows("AdminAuditHistory", "ENTITYID", id).getFirstValue("AdminAuditHistory", "OPERATION"));
        assertTrue(rows("SystemLog", "SUBCATEGORY", "Network Scan").containsTable("SystemLog"));
    }

    @Test
    void editShowsTheNetworkAndSavingReplacesItsCredentials() throws Exception {
        long id = addNetwork("10.2.3.0");
        String page = get("administrator", URL + "?action=edit&networkId=" + id);
        assertTrue(page.contains("editMode: true") && page.contains("name=\"name\" value=\"10.2.3.0\""), page);
        // Saving with specifyRange switches to the explicit range and sends credentials 2 and 5 in
        // place of the three saved before.
        page = post("administrator", URL, form("saveButton", "Save", "networkId", String.valueOf(id), "specifyRange", "true",
                "fromAddress", "10.2.3.10", "toAddress", "10.2.3.20", "description", "Lab", "credential_1", "-1", "credential_2", "2",
                "credential_3", "5", "credential_4", "-1"));
        assertTrue(page.contains("Saved network: 10.2.3.10-10.2.3.20"), page);
        assertEquals("10.2.3.10", rows("DiscoveryConfiguration", "NETWORKID", id).getFirstValue("DiscoveryConfiguration", "FROMIPADDRESS"));
        // Two rows, not five: saving replaces the credential set rather than adding to it.
        assertEquals(2, rows("NetworkCredentials", "NETWORKID", id).size("NetworkCredentials"));
        // Picks this network's edit entry in the audit history to read its column diffs.
        Long edit = (Long) ResourcesUtil.getInstance().get("AdminAuditHistory", new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), id, 0)
                .and(new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "edit", 0))).getFirstValue("AdminAuditHistory", "HISTORYID");
        String diffs = "";
        for (java.util.Iterator<?> it = rows("AdminAuditHistoryDiff", "HISTORYID", edit).getRows("AdminAuditHistoryDiff"); it.hasNext(); ) {
            diffs += ((Row) it.next()).get("COLUMNNAME") + " ";
        }
        // Only changed columns are recorded; the description stays Lab, so it must not appear.
        assertTrue(diffs.contains("credentials") && diffs.contains("fromipaddress") && !diffs.contains("description"), diffs);
    }

    @Test
    void saveAndScanSetsTheScanForThePage() throws Exception {
        String page = post("administrator", URL, form("saveAndScanButton", "Save and Scan", "specifyRange", "true", "fromAddress", "10.9.9.1",
                "toAddress", "10.9.9.9", "credential_1", "-1", "credential_2", "-1", "credential_3", "-1", "credential_4", "-1"));
        // Save and Scan names the range as from-to and passes the new id on to the scan.
        assertTrue(Pattern.compile("ScanNow: mode network, name 10.9.9.1-10.9.9.9, ID \\d+").matcher(page).find(), page);
    }

    @Test
    void deleteRemovesTheNetworksAndTheirCredentials() throws Exception {
        long first = addNetwork("172.16.1.0");
        long second = addNetwork("172.16.2.0");
        // Several networkId values in one raw body delete several networks at once, and the answer
        // is JSON.
        assertEquals("{\"STATUS\":\"SUCCESS\"}", post("administrator", URL, "action=delete&networkId=" + first + "&networkId=" + second));
        assertFalse(rows("DiscoveryConfiguration", "NETWORKID", second).containsTable("DiscoveryConfiguration"));
        assertFalse(rows("NetworkCredentials", "NETWORKID", first).containsTable("NetworkCredentials"));
        assertEquals("delete", rows("AdminAuditHistory", "ENTITYID", first).getRow("AdminAuditHistory",
                new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "delete", 0)).get("OPERATION"));
        // A non-numeric id fails the request with status FAILED.
        assertEquals("FAILED", new JSONObject(post("administrator", URL, "action=delete&networkId=x")).get("STATUS"));
    }

    @Test
    void addNewOpensTheEmptyFormOnThePageOrThePopup() throws Exception {
        String page = get("administrator", URL + "?action=addNew");
        assertTrue(page.contains("networks</h1>") && page.contains("addNew: true"), page);
        page = get("administrator", URL + "?action=addNew&popup=true&element=nwList");
        // In the popup, the element parameter comes back as parentElement1.
        assertTrue(page.contains("Network (popup)") && page.contains("popup: true, closePopup: null, parentElement1: nwList"), page);
    }

    @Test
    void guestAndNonPostSavesAreRefused() throws Exception {
        assertTrue(get("guest", URL).contains("<h1>Not allowed</h1>"));
        // Saves and deletes sent by GET are refused even for the administrator, so they must be
        // posted.
        assertTrue(get("administrator", URL + "?saveButton=Save&name=10.3.3.0").contains("<h1>Not allowed</h1>"));
        assertTrue(get("administrator", URL + "?action=delete&networkId=1").contains("<h1>Not allowed</h1>"));
    }

    @Test
    void anUnusableAddressGivesTheFailureMessage() throws Exception {
        // A name that is not an address makes the save fail with the generic failure message.
        String page = post("administrator", URL, form("saveButton", "Save", "name", "lab"));
        assertTrue(page.contains("failureMessage: Exception while processing the request"), page);
    }
}
