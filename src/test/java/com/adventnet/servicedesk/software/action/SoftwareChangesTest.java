/*
 * Integration tests for the operations of /SoftwareHome.do that change rows. Each test posts a
 * form, mostly through op as the administrator, and then reads the database directly through one
 * to check what was stored. Both the exact answer text and the resulting rows are asserted, so a
 * change to a message string or to a column breaks these tests. Some tests first insert rows with
 * SoftwareUtil.execute and then act on the ids they chose.
 */
package com.adventnet.servicedesk.software.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.servicedesk.WebTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The software operations that change rows (each test uses its own seed rows). */
class SoftwareChangesTest extends WebTestBase {

    /**
     * Posts as the administrator through the helper of SoftwareViewsTest, so checks of role or
     * site limits call post directly with another user instead.
     */
    static String op(String... pairs) throws Exception {
        return SoftwareViewsTest.op(pairs);
    }

    /**
     * Answers the first column of the first row, or null when the query finds nothing. The tests
     * use SELECT 1 with assertNull to prove a row is gone, and compare COUNT(*) and id columns
     * against long literals.
     */
    static Object one(String sql, Object... params) throws Exception {
        List<Object[]> rows = SoftwareUtil.query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    @Test
    void removeLicenses() throws Exception {
        // Removing licence 513 answers success; an id with no licence row answers a message rather
        // than an error, and the guest gets a page containing the refusal text.
        assertEquals("success", op("operation", "removeSoftwareLicenses", "alllicenses", "513"));
        assertNull(one("SELECT 1 FROM SoftwareLicense WHERE LICENSEID = 513"));
        assertEquals("The licence does not exist.", op("operation", "removeSoftwareLicenses", "alllicenses", "9999"));
        assertTrue(post("guest", "/SoftwareHome.do", form("operation", "removeSoftwareLicenses", "alllicenses", "511")).contains("Not allowed"));
    }

    @Test
    void restrictedUserRemovesLicencesOfOwnSiteOnly() throws Exception {
        // Adds licence 520, with its Resources row, in site 502 for software 503, so the
        // restricted user has one licence it may remove while the seeded licence 513 is refused
        // with the exact text.
        SoftwareUtil.execute("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (520, 'licence 520')");
        SoftwareUtil.execute("INSERT INTO SoftwareLicense (LICENSEID, SOFTWAREID, LICENSECOUNT, SITEID) VALUES (520, 503, 1, 502)");
        assertEquals("You are not allowed to do this.", post("jdoe", "/SoftwareHome.do", form("operation", "removeSoftwareLicenses", "alllicenses", "513")));
        assertEquals("success", post("jdoe", "/SoftwareHome.do", form("operation", "removeSoftwareLicenses", "alllicenses", "520")));
        assertNull(one("SELECT 1 FROM SoftwareLicense WHERE LICENSEID = 520"));
    }

    @Test
    void companyWideLicenceCoversInstallationsInSites() throws Exception {
        // The answer of the allocation to site -2 is not checked; only its effect is checked.
        // After compliance runs, installation 501 holds licence 511, and the site view for site
        // 501 reports one licence against two installations.
        op("operation", "allocateLicenseToSite", "siteId", "-2", "alllicenses", "511");
        assertEquals("success", op("operation", "runCompliance", "softwareId", "501"));
        assertEquals(511L, one("SELECT LICENSEID FROM SoftwareInfo WHERE SOFTWAREINFOID = 501"));
        SoftwareViewsTest.has(op("operation", "showsitebasedcompliance", "softwareId", "501"), "licenses=1, complianceTypeId=2, installations=2, siteId=501");
    }

    @Test
    void companyWideLicenceOverAllocatedIsUnderLicensed() throws Exception {
        // One licence with count 1 and a NULL site is tied to two installations, one more than it
        // covers, so compliance is expected to store type 2 for software 530.
        SoftwareUtil.execute("INSERT INTO SoftwareList (SOFTWAREID, SOFTWARENAME, SWTYPEID) VALUES (530, 'Over 530', 501)");
        SoftwareUtil.execute("INSERT INTO SoftwareLicense (LICENSEID, SOFTWAREID, LICENSECOUNT, SITEID) VALUES (530, 530, 1, NULL)");
        SoftwareUtil.execute("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, LICENSEID) VALUES (530, 501, 530), (530, 502, 530)");
        assertEquals("success", op("operation", "runCompliance", "softwareId", "530"));
        assertEquals(2L, one("SELECT COMPLIANCETYPEID FROM SoftwareList WHERE SOFTWAREID = 530"));
    }

    @Test
    void addInstallationAllOrNone() throws Exception {
        // The second call names a valid workstation 503 and a missing 999 under the same key. The
        // null check after it shows that no row for 503 was kept, so the operation adds all or
        // none.
        assertEquals("success", op("operation", "addsoftwareinstallation", "softwareId", "505", "workstationId", "502"));
        assertEquals(1L, one("SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREID = 505 AND WORKSTATIONID = 502"));
        assertEquals("failed : No workstation with the id 999", op("operation", "addsoftwareinstallation", "softwareId", "505", "workstationId", "503", "workstationId", "999"));
        assertNull(one("SELECT 1 FROM SoftwareInfo WHERE SOFTWAREID = 505 AND WORKSTATIONID = 503"));
    }

    @Test
    void allocateLicenseToSite() throws Exception {
        // Moving licence 514 to site 502 also clears the licence of installation 507. An unknown
        // site 999 answers the refusal text rather than a not-found text.
        assertEquals("The licences have been allocated to Branch Office.", op("operation", "allocateLicenseToSite", "siteId", "502", "alllicenses", "514"));
        assertEquals(502L, one("SELECT SITEID FROM SoftwareLicense WHERE LICENSEID = 514"));
        assertNull(one("SELECT LICENSEID FROM SoftwareInfo WHERE SOFTWAREINFOID = 507"));
        assertEquals("failure: You are not allowed to do this.", op("operation", "allocateLicenseToSite", "siteId", "999", "alllicenses", "514"));
    }

    @Test
    void suiteScanSettingsAndInstallations() throws Exception {
        // With siteId -1 and wsId 502, installation 502 is tied to suite 503 under rule 2.
        // Workstation 505 is refused with the disposed-or-expired text, and the final call puts
        // rule 1 back, the value the suite settings page check in SoftwareViewsTest expects.
        assertEquals("success", op("operation", "saveSuiteScanSettings", "softwareId", "503", "suiteRuleId", "2", "siteId", "-1", "wsId", "502"));
        assertEquals(2L, one("SELECT RULEID FROM SuiteScanRule WHERE SUITEID = 503"));
        assertEquals(503L, one("SELECT SUITEID FROM SoftwareInfo WHERE SOFTWAREINFOID = 502"));
        assertEquals("failed : The operation is not allowed on a disposed or expired asset.", op("operation", "saveSuiteScanSettings", "softwareId", "503", "suiteRuleId", "2", "siteId", "-1", "wsId", "505"));
        assertEquals("success", op("operation", "addSuiteInstallation", "softwareId", "503", "wsId", "503"));
        assertEquals(1L, one("SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREID = 503 AND WORKSTATIONID = 503"));
        assertEquals("failed : No workstation with the id 999", op("operation", "addSuiteInstallation", "softwareId", "503", "wsId", "999"));
        assertEquals("success", op("operation", "saveSuiteScanSettings", "softwareId", "503", "suiteRuleId", "1", "siteId", "-1"));
    }

    @Test
    void deleteFromSuite() throws Exception {
        // The second identical removal finds no membership and answers a failure that names both
        // ids.
        assertEquals("success", op("operation", "deletefromsuite", "softwareId", "501", "suiteId", "503"));
        assertEquals("failed : The software 501 is not in the suite 503", op("operation", "deletefromsuite", "softwareId", "501", "suiteId", "503"));
    }

    @Test
    void manufacturerCategoryAndType() throws Exception {
        // One COUNT checks manufacturer, category and type together, so all three columns must
        // hold 502 at once. An unknown category is matched only by its message prefix, while an
        // unknown type has an exact text.
        assertEquals("Updated successfully.", op("operation", "updateswmanufacturer", "softwareManufacturerId", "502", "softwareId", "503"));
        assertEquals("Updated successfully.", op("operation", "changeCategory", "softwareCategoryId", "502", "softwareId", "503"));
        assertEquals("The software has been moved.", op("operation", "changeSWType", "swTypeId", "502", "softwareId", "503"));
        assertEquals(1L, one("SELECT COUNT(*) FROM SoftwareList WHERE SOFTWAREID = 503 AND SWMANUFACTURERID = 502 AND SWCATEGORYID = 502 AND SWTYPEID = 502"));
        assertTrue(op("operation", "changeCategory", "softwareCategoryId", "999", "softwareId", "503").startsWith("failed : Could not save"));
        assertEquals("failed : No software type with the id 999", op("operation", "changeSWType", "swTypeId", "999", "softwareId", "503"));
    }

    @Test
    void deleteSoftwares() throws Exception {
        // Deleting software 504 removes its installations, stores its old name as PREV_VALUE under
        // operation 3 in the CI history of workstation 503, and sets a positive last agent scan
        // time on that workstation.
        assertEquals("The software has been deleted.", op("operation", "deleteSoftwares", "softwareId", "504"));
        assertNull(one("SELECT 1 FROM SoftwareInfo WHERE SOFTWAREID = 504"));
        assertEquals("Globex Viewer", one("SELECT PREV_VALUE FROM CIHistory WHERE CIID = 503 AND OPERATION = 3"));
        assertTrue((Long) one("SELECT LASTAGENTSCANTIME FROM SystemInfo WHERE WORKSTATIONID = 503") > 0);
    }

    @Test
    void complianceAllocatesFreeLicences() throws Exception {
        // The installation on workstation 505 is added without a licence first, so that licence
        // 512 can be found allocated to it after the pending list is calculated.
        op("operation", "addsoftwareinstallation", "softwareId", "501", "workstationId", "505");
        // Any entry in the running-scan map makes compliance answer scan_running instead of
        // running.
        CommonAssetUtil.getInstance().getRunningScanDetails().put("scan", "now");
        assertEquals("scan_running", op("operation", "runCompliance", "softwareId", "501"));
        // The map is reached through getInstance, so an entry left in it would stay for later
        // calls; it must be cleared before calculatePendingList. A second call to
        // calculatePendingList answers already_calculated.
        CommonAssetUtil.getInstance().getRunningScanDetails().clear();
        assertEquals("success", op("operation", "calculatePendingList"));
        assertEquals("already_calculated", op("operation", "calculatePendingList"));
        assertEquals(512L, one("SELECT LICENSEID FROM SoftwareInfo WHERE SOFTWAREID = 501 AND WORKSTATIONID = 505"));
        assertEquals(1L, one("SELECT COMPLIANCETYPEID FROM SoftwareList WHERE SOFTWAREID = 501"));
    }

    @Test
    void addToSuiteRollsBackOnFailure() throws Exception {
        // Adding software 505 to suite 503 succeeds. Adding a suite to itself has its own message,
        // and the next two attempts answer the generic failure text. The final check shows that
        // software 501 was not left marked as a suite after the failed attempts.
        assertEquals("success", op("operation", "addtosuite", "suiteId", "503", "softwareId", "505"));
        assertEquals("failed : A suite cannot hold itself", op("operation", "addtosuite", "suiteId", "503", "softwareId", "503"));
        assertTrue(op("operation", "addtosuite", "suiteId", "501", "softwareId", "503").contains("The software operation failed."));
        assertTrue(op("operation", "addtosuite", "suiteId", "505", "softwareId", "501").contains("The software operation failed."));
        assertEquals(false, one("SELECT ISSUITE FROM SoftwareList WHERE SOFTWAREID = 501"));
    }

    @Test
    void saveSoftwareDetails() throws Exception {
        // The cost is sent as a decimal string and only the description is read back. An unknown
        // softwareTypeId answers an exact failure message.
        assertEquals("success", op("operation", "saveSoftwareDetails", "softwareId", "501", "description", "Updated", "cost", "99.5"));
        assertEquals("Updated", one("SELECT DESCRIPTION FROM SoftwareList WHERE SOFTWAREID = 501"));
        assertEquals("failed : No SoftwareType with the id 999", op("operation", "saveSoftwareDetails", "softwareId", "501", "softwareTypeId", "999"));
    }

    @Test
    void reconcile() throws Exception {
        // Reconciling child 502 into parent 505 deletes the child software and moves its
        // installation 504 to the parent. The pair 501 and 504 is refused by message prefix;
        // SoftwareViewsTest checks the validation of the same pair, which fails on manufacturer.
        assertEquals("success", op("operation", "softwareReconcile", "parentId", "505", "childId", "502"));
        assertNull(one("SELECT 1 FROM SoftwareList WHERE SOFTWAREID = 502"));
        assertEquals(505L, one("SELECT SOFTWAREID FROM SoftwareInfo WHERE SOFTWAREINFOID = 504"));
        assertTrue(op("operation", "softwareReconcile", "parentId", "501", "childId", "504").startsWith("These software cannot be reconciled"));
    }
}
