/*
 * Tests the scheduled Active Directory sync against an in-memory LDAP directory loaded from
 * stubs/directory.ldif and a second domain pointing at an unreachable server. runSync makes the
 * sync task due, waits until two new Active Directory rows appear in SystemLog, one per domain,
 * and returns them in log order. The test checks the import counts, the failure row, the
 * organizational units, the synced e-mail and manager links and the notification types. It then
 * deletes one user and gives another a manager in the directory, and checks a second sync.
 */
package com.calvodex.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.directory.DirectoryLauncher;
import com.calvodex.servicedesk.WebTestBase;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.List;

import org.junit.jupiter.api.Test;

class ADSyncTest extends WebTestBase {

    static {
        // Runs when the class loads, before the base class's @BeforeAll starts the server, so the
        // task engine polls every second.
        System.setProperty("taskengine.poll.seconds", "1");
    }

    /** Makes the AD sync schedule due and waits for the system log rows of both domains. */
    private static List<Object[]> runSync() throws Exception {
        // Only the row count is used, to skip rows left by earlier syncs.
        int before = sql("SELECT * FROM SystemLog WHERE SUBCATEGORY = 'Active Directory'").size();
        // Moving the schedule one second into the past makes task instance 19 due at the next
        // poll.
        sql("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('SECOND', -1, CURRENT_TIMESTAMP) WHERE INSTANCE_ID = 19");
        // Polls at most 100 times, 200 ms apart, about 20 seconds, until both domain rows exist.
        for (int i = 0; i < 100 && sql("SELECT * FROM SystemLog WHERE SUBCATEGORY = 'Active Directory'").size() < before + 2; i++) {
            Thread.sleep(200);
        }
        // If fewer than two rows arrived, subList throws; ordering by SYSTEMLOGID puts the new
        // rows after the earlier ones.
        return sql("SELECT STATUS, MESSAGE FROM SystemLog WHERE SUBCATEGORY = 'Active Directory' ORDER BY SYSTEMLOGID").subList(before, before + 2);
    }

    private static Object userOf(String column, String login) throws Exception {
        // Finds the user by login in domain CORP; get(0) throws if no such login exists.
        return sql("SELECT u." + column + " FROM SDUser u JOIN AaaLogin l ON l.USER_ID = u.USERID WHERE l.NAME = ? AND l.DOMAINNAME = 'CORP'", login).get(0)[0];
    }

    @Test
    void dueScheduleSyncsTheDomains() throws Exception {
        // Port 0 lets the directory choose a free port, read back with getListenPort.
        InMemoryDirectoryServer directory = DirectoryLauncher.start(0, "stubs/directory.ldif");
        try {
            sql("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME, ISPUBLIC) VALUES (9, 'DOWN', TRUE)");
            // Domain 1 binds to the in-memory directory; domain 9 points at port 1 with empty
            // credentials, so its import fails.
            sql("INSERT INTO ADSDomain (DOMAIN_ID, DOMAIN_NAME, SERVER_URL, USER_NAME, PASSWORD, BASE_DN) VALUES (1, 'CORP', ?, ?, ?, ?), (9, 'DOWN', 'ldap://127.0.0.1:1', '', '', 'dc=down')",
                    "ldap://127.0.0.1:" + directory.getListenPort(), DirectoryLauncher.BIND_DN, DirectoryLauncher.BIND_PASSWORD, DirectoryLauncher.BASE_DN);
            List<Object[]> logs = runSync();
            assertEquals("Active Directory import records detail \nDomainName : CORP\nUsers from selected OU - Total: 3 \nAdded: 3 \nUpdated: 0 \nFailure: 0\nFull sync", logs.get(0)[1]);
            // STATUS 1 on the second row marks the failed domain.
            assertEquals(1, logs.get(1)[0]);
            assertTrue(logs.get(1)[1].toString().startsWith("AD import failed in domain - DOWN\n Failure reason - javax.naming.CommunicationException"));
            assertEquals(2, sql("SELECT * FROM ADSOrganizationalUnit WHERE DOMAINID = 1 AND IS_DELETED = 0").size());
            assertEquals("alice@example.com", sql("SELECT c.EMAILID FROM AaaContactInfo c JOIN AaaUserContactInfo uc ON uc.CONTACTINFO_ID = c.CONTACTINFO_ID WHERE uc.USER_ID = ?", userOf("USERID", "alice")).get(0)[0]);
            // Alice's REPORTINGTO holds Bob's USERID, taken from the directory's manager
            // attribute.
            assertEquals(userOf("USERID", "bob"), userOf("REPORTINGTO", "alice"));
            // One notification per sync row, in log order: the user count for CORP, then the DOWN
            // domain's error.
            assertEquals(List.of("user-count", "domain-error"), sql("SELECT NOTIFYTYPE FROM ADUserOpNotify ORDER BY SYSTEMLOGID").stream().map(r -> r[0]).toList());

            directory.delete("cn=Carol Cole,ou=Sales,ou=Staff,dc=example,dc=com");
            directory.modify("cn=Bob Boss,ou=Staff,dc=example,dc=com", new Modification(ModificationType.ADD, "manager", "cn=Alice Able,ou=Sales,ou=Staff,dc=example,dc=com"));
            logs = runSync();
            // With Carol gone, only Alice and Bob remain; both already exist, so both count as
            // updated.
            assertTrue(logs.get(0)[1].toString().contains("Total: 2 \nAdded: 0 \nUpdated: 2 \nFailure: 0"));
            // The deleted user is kept and flagged with IS_DELETED = 1.
            assertEquals(1, sql("SELECT IS_DELETED FROM ADSUser WHERE NAME = 'carol'").get(0)[0]);
            assertEquals(2, sql("SELECT * FROM ADSUser WHERE IS_DELETED = 0").size());
            // The manager added to Bob's entry now links Bob to Alice.
            assertEquals(userOf("USERID", "alice"), userOf("REPORTINGTO", "bob"));
        } finally {
            // Stops the directory even when an assertion fails.
            directory.shutDown(true);
        }
    }
}
