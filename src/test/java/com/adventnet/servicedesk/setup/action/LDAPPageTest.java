/*
 * Drives the LDAP setup page through its save, edit, delete, import and enable-login operations
 * against in-memory directory servers loaded from an LDIF stub. Each test then checks the page
 * text, the LDAPAdapter, SDUser and SDPamConf tables, and the users API. One directory serves the
 * whole class, started before all tests and shut down after them. Two tests start their own server
 * from an altered copy of the LDIF, to cover directories without distinguishedName attributes and
 * manager DNs written in another letter case. Bind passwords are sent encrypted with
 * BackupScheduleActionTest.encrypt.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.directory.DirectoryLauncher;
import com.calvodex.servicedesk.WebTestBase;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LDAPPageTest extends WebTestBase {

    private static final String URL = "/SetUpWizard.do?forwardTo=LDAP";
    /**
     * Shared by every test; the real port is always read back with getListenPort when a URL is
     * built.
     */
    private static InMemoryDirectoryServer directory;

    @BeforeAll
    static void startDirectory() throws Exception {
        // Started once for the class, on the port the launcher picks for 0.
        directory = DirectoryLauncher.start(0, "stubs/directory.ldif");
    }

    @AfterAll
    static void stopDirectory() {
        // shutDown(true) also closes connections that are still open.
        directory.shutDown(true);
    }

    /** Saves an adapter (ldapId "" adds one); a null password keeps the stored one. */
    private static String save(String ldapId, String password, String baseDn) throws Exception {
        // An empty password field together with changePwd false is how an edit keeps the stored
        // bind password; otherwise the password is encrypted and changePwd is true. Every adapter
        // saved here is typed Active Directory and uses the JNDI LdapCtxFactory.
        return post("administrator", URL, form("operation", "save", "ldapId", ldapId, "domainController", "ldap://127.0.0.1:" + directory.getListenPort(),
                "userName", DirectoryLauncher.BIND_DN, "userPassword", password == null ? "" : BackupScheduleActionTest.encrypt(password), "changePwd", String.valueOf(password != null),
                "baseDn", baseDn, "searchFilter", "(objectClass=person)", "loginAttribute", "sAMAccountName", "mailAttribute", "mail", "dnAttribute", "distinguishedName",
                "ldapType", "Active Directory", "initialContextFactory", "com.sun.jndi.ldap.LdapCtxFactory"));
    }

    private static String lastAdapter() throws Exception {
        // The highest LDAP_ID, taken as the adapter saved last; this holds only while ids grow
        // with each insert.
        return sql("SELECT MAX(LDAP_ID) FROM LDAPAdapter").get(0)[0].toString();
    }

    @Test
    void adapterIsAddedEditedWithoutPasswordAndDeleted() throws Exception {
        // A wrong bind password returns a page carrying the LDAP error code 49 text.
        assertTrue(save("", "wrong", DirectoryLauncher.BASE_DN).contains("AuthenticationException: [LDAP: error code 49"));
        // The id read after the refused save is the one this test deletes at the end.
        String refused = lastAdapter();
        // The correct password connects, and the page lists the new adapter with its URL and base
        // DN.
        String page = save("", DirectoryLauncher.BIND_PASSWORD, DirectoryLauncher.BASE_DN);
        String added = lastAdapter();
        assertTrue(page.contains("Connected to ldap://127.0.0.1:" + directory.getListenPort()));
        assertTrue(page.contains("<td>" + added + "</td><td>ldap://127.0.0.1:" + directory.getListenPort() + "</td><td>dc=example,dc=com</td>"));
        // Edit fills the form with the stored base DN.
        assertTrue(post("administrator", URL, form("operation", "edit", "ldapId", added)).contains("name=\"baseDn\" value=\"dc=example,dc=com\""));
        // A null password keeps the stored bind password, so the connection still succeeds under
        // the new base DN, which is then stored.
        assertTrue(save(added, null, "ou=Staff,dc=example,dc=com").contains("Connected to"));
        assertEquals("ou=Staff,dc=example,dc=com", sql("SELECT BASE_DN FROM LDAPAdapter WHERE LDAP_ID = ?", added).get(0)[0]);
        // Deleting by checkbox removes only the refused id; the added adapter stays listed.
        page = post("administrator", URL, form("operation", "delete", "checkbox", refused));
        assertFalse(page.contains("<td>" + refused + "</td>"));
        assertTrue(page.contains("<td>" + added + "</td>"));
    }

    @Test
    void importAddsThenUpdatesTheDirectorysUsersWithTheirManagers() throws Exception {
        save("", DirectoryLauncher.BIND_PASSWORD, DirectoryLauncher.BASE_DN);
        String ldapId = lastAdapter();
        String page = post("administrator", URL, form("operation", "import", "ldapId", ldapId));
        // The first import adds all three entries and updates none.
        assertTrue(page.contains("Import counts: {addFailure=0, addSuccess=3, totalEntries=3, updateSuccess=0}"));
        // The API's users indexed by login name, so each imported user can be checked.
        Map<String, JSONObject> users = new HashMap<String, JSONObject>();
        JSONArray list = new JSONObject(get("administrator", "/api/v3/users")).getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).optString("login_name"), list.getJSONObject(i));
        }
        assertEquals("alice@example.com", users.get("alice").getString("email_id"));
        assertEquals("Sales", users.get("alice").getJSONObject("department").getString("name"));
        // alice's reporting_to resolves to bob's user id, following the manager attribute in the
        // directory.
        assertEquals(users.get("bob").getLong("id"), users.get("alice").getJSONObject("reporting_to").getLong("id"));
        assertTrue(users.get("carol").isNull("reporting_to"));
        // The adapter is flagged as imported after the first import.
        assertEquals(true, sql("SELECT ISIMPORTED FROM LDAPAdapter WHERE LDAP_ID = ?", ldapId).get(0)[0]);
        // Right after the import, the domain search still answers Not in Domain for alice.
        assertEquals("Not in Domain", get("administrator", "/servlet/AJaxDomainServlet?action=searchDomain&search=alice"));
        page = post("administrator", URL, form("operation", "import", "ldapId", ldapId));
        // A second import updates the same three users instead of adding them, and the total user
        // count stays the same.
        assertTrue(page.contains("Import counts: {addFailure=0, addSuccess=0, totalEntries=3, updateSuccess=3}"));
        assertEquals(list.length(), new JSONObject(get("administrator", "/api/v3/users")).getJSONArray("users").length());
        // Re-saving the adapter without a password changes the domain search answer for alice.
        save(ldapId, null, DirectoryLauncher.BASE_DN);
        assertFalse(get("administrator", "/servlet/AJaxDomainServlet?action=searchDomain&search=alice").contains("Not in Domain"));
    }

    @Test
    void managerOutsideTheBaseIsImportedFromADirectoryWithoutDistinguishedNames() throws Exception {
        Path ldif = Files.createTempFile("openldap", ".ldif");
        // A copy of the stub without its distinguishedName lines, so the configured dnAttribute
        // has nothing to read.
        Files.write(ldif, Files.readAllLines(Path.of("stubs/directory.ldif")).stream().filter(line -> !line.startsWith("distinguishedName:")).toList());
        InMemoryDirectoryServer openLdap = DirectoryLauncher.start(0, ldif.toString());
        try {
            // The base DN is the Sales unit below Staff, and the type is OpenLDAP instead of
            // Active Directory.
            post("administrator", URL, form("operation", "save", "ldapId", "", "domainController", "ldap://127.0.0.1:" + openLdap.getListenPort(), "userName", DirectoryLauncher.BIND_DN,
                    "userPassword", BackupScheduleActionTest.encrypt(DirectoryLauncher.BIND_PASSWORD), "baseDn", "ou=Sales,ou=Staff,dc=example,dc=com", "searchFilter", "(objectClass=person)",
                    "loginAttribute", "sAMAccountName", "mailAttribute", "mail", "dnAttribute", "distinguishedName", "ldapType", "OpenLDAP"));
            // Clears every manager link left by earlier tests, so the assertion below can pass
            // only if this import sets it.
            sql("UPDATE SDUser SET REPORTINGTO = NULL");
            // The import runs in another thread and fails the test after 60 seconds, so a hang
            // shows as a failure instead of stalling the run.
            String page = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> post("administrator", URL, form("operation", "import", "ldapId", lastAdapter())));
            assertTrue(page.contains("totalEntries=3"));
            // Local users only (domain '-'): alice's REPORTINGTO must equal bob's USERID.
            String byLogin = "SELECT u.USERID, u.REPORTINGTO FROM SDUser u JOIN AaaLogin l ON l.USER_ID = u.USERID WHERE l.NAME = ? AND l.DOMAINNAME = '-'";
            assertEquals(sql(byLogin, "bob").get(0)[0], sql(byLogin, "alice").get(0)[1]);
        } finally {
            // Shuts the extra server down even when an assertion fails.
            openLdap.shutDown(true);
        }
    }

    @Test
    void managerNamedInAnotherCaseDoesNotStopTheImport() throws Exception {
        Path ldif = Files.createTempFile("upper", ".ldif");
        // Writes the attribute names in the manager value in capitals and leaves the rest of the
        // DN as it was.
        Files.writeString(ldif, Files.readString(Path.of("stubs/directory.ldif")).replace("manager: cn=Bob Boss,ou=Staff", "manager: CN=Bob Boss,OU=Staff"));
        InMemoryDirectoryServer upper = DirectoryLauncher.start(0, ldif.toString());
        try {
            post("administrator", URL, form("operation", "save", "ldapId", "", "domainController", "ldap://127.0.0.1:" + upper.getListenPort(), "userName", DirectoryLauncher.BIND_DN,
                    "userPassword", BackupScheduleActionTest.encrypt(DirectoryLauncher.BIND_PASSWORD), "baseDn", "ou=Sales,ou=Staff,dc=example,dc=com", "searchFilter", "(objectClass=person)",
                    "loginAttribute", "sAMAccountName", "mailAttribute", "mail", "dnAttribute", "distinguishedName", "ldapType", "Active Directory"));
            // Same 60-second guard; the import must still cover all three entries.
            String page = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> post("administrator", URL, form("operation", "import", "ldapId", lastAdapter())));
            assertTrue(page.contains("totalEntries=3"), page);
        } finally {
            upper.shutDown(true);
        }
    }

    @Test
    void ldapLoginIsTurnedOn() throws Exception {
        // LDAP login starts out disabled.
        assertTrue(get("administrator", URL).contains("LDAP login enabled: false"));
        // Enabling puts module 3 first, removes module 2 and moves module 1 to second place in
        // SDPamConf.
        assertTrue(post("administrator", URL, form("operation", "enableLDAPAuth")).contains("LDAP login enabled: true"));
        assertEquals(1, sql("SELECT EXECORDER FROM SDPamConf WHERE PAMMODULE_ID = 3").get(0)[0]);
        assertTrue(sql("SELECT * FROM SDPamConf WHERE PAMMODULE_ID = 2").isEmpty());
        assertEquals(2, sql("SELECT EXECORDER FROM SDPamConf WHERE PAMMODULE_ID = 1").get(0)[0]);
    }
}
