/*
 * Tests the read-only operations of /SoftwareHome.do, whose answers are HTML pages or XML or JSON
 * fragments, against fixed ids. op posts a form as the administrator and is reused by
 * SoftwareChangesTest. has asserts that each given fragment appears in the page, so most checks
 * match substrings and only a few compare the whole answer. Posts as the restricted user or the
 * guest show how sites and roles narrow the same operations.
 */
package com.adventnet.servicedesk.software.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.WebTestBase;

import org.junit.jupiter.api.Test;

/** The software pages that show or look up (seed rows of schema.sql, software 501-505). */
class SoftwareViewsTest extends WebTestBase {

    /**
     * form takes alternating names and values, and a name may repeat, as the reconcile check does
     * with softwareId.
     */
    static String op(String... pairs) throws Exception {
        return post("administrator", "/SoftwareHome.do", form(pairs));
    }

    /**
     * Checks the fragments in the given order and stops at the first missing one, putting the
     * whole page in the failure message.
     */
    static void has(String page, String... parts) {
        for (String part : parts) {
            assertTrue(page.contains(part), part + " not in " + page);
        }
    }

    @Test
    void homePage() throws Exception {
        // Without a site parameter the page reports all sites and offers a site choice; site=501
        // narrows the label to that one site.
        has(get("administrator", "/SoftwareHome.do"), "<h1>Software</h1>", "Organization: Calvodex Corp. Site: All Sites. Choose a site: true");
        has(get("administrator", "/SoftwareHome.do?site=501"), "Site: Head Office.");
    }

    @Test
    void guestUnknownOperationAndForeignSiteAreRefused() throws Exception {
        // An unknown operation gets the same refusal page as the guest. A site id outside those
        // allowed answers a plain failure text instead.
        has(get("guest", "/SoftwareHome.do"), "Not allowed");
        has(op("operation", "noSuchOperation"), "Not allowed");
        assertEquals("failure: You are not allowed to do this.", op("operation", "getGraph", "siteId", "999"));
    }

    @Test
    void underLicensedSites() throws Exception {
        // With siteId -1 the answer counts the under-licensed sites inside a violation element.
        // With a single site it holds only the overall compliance element.
        has(op("operation", "fetchunderlicensedsites", "softwareId", "501", "siteId", "-1"), ">1</a> site(s) are under-licensed]]></violation><overlicense>");
        assertEquals("<?xml version=\"1.0\" ?><data><overallCompliance>Under-licensed</overallCompliance></data>", op("operation", "fetchunderlicensedsites", "softwareId", "501", "siteId", "501"));
    }

    @Test
    void graph() throws Exception {
        // Counts software per compliance state for site 501. getGraph is posted here with the
        // parameter site, and with siteId in the refusal test.
        assertEquals("<table><tr><td>Compliant</td><td>0</td></tr><tr><td>Under-licensed</td><td>2</td></tr><tr><td>Over-licensed</td><td>0</td></tr></table>", op("operation", "getGraph", "site", "501"));
    }

    @Test
    void unusedLicenseCount() throws Exception {
        assertEquals("<unused license='4'/>", op("operation", "fetchlicensecount", "swManufacturer", "501", "siteId", "-1"));
    }

    @Test
    void restrictedUserAllSitesAreOwnSites() throws Exception {
        // For the restricted user, siteId -1 or no site at all covers only that user's sites. The
        // administrator sees three installations, four unused licences and two under-licensed
        // entries; this user sees one installation, two unused licences and one over-licensed
        // entry.
        has(post("jdoe", "/SoftwareHome.do", form("operation", "showInstallationDetails", "softwareId", "501")), "Installations: 1", "Licensed: [ws-br-1]", "Unlicensed: []");
        assertEquals("<unused license='2'/>", post("jdoe", "/SoftwareHome.do", form("operation", "fetchlicensecount", "swManufacturer", "501", "siteId", "-1")));
        assertEquals("<table><tr><td>Compliant</td><td>0</td></tr><tr><td>Under-licensed</td><td>0</td></tr><tr><td>Over-licensed</td><td>1</td></tr></table>", post("jdoe", "/SoftwareHome.do", form("operation", "getGraph")));
    }

    @Test
    void agreementExpiry() throws Exception {
        // The expiry counts come back as attributes of one element: one expired and none due
        // within 7 or 30 days.
        assertEquals("<expiry expired='1' expirein7='0' expirein30='0'/>", op("operation", "agreementexpiryinfo", "swManufacturer", "501"));
    }

    @Test
    void rarelyUsedLicenses() throws Exception {
        assertEquals("<rarelyused license='1'/>", op("operation", "fetchrarelyusedlicensecount", "swManufacturer", "501", "siteId", "501"));
    }

    @Test
    void suitePages() throws Exception {
        has(op("operation", "showSuiteSoftwares"), "<h1>showSuiteSoftwares</h1>");
        has(op("operation", "addToSuiteSoftware"), "<h1>addToSuiteSoftware</h1>");
        has(op("operation", "showSuiteInstallations"), "<h1>showSuiteInstallations</h1>");
        // Scan rule 1 is also the value that the suite test of SoftwareChangesTest writes back
        // last.
        has(op("operation", "showSuiteSettingsPage", "softwareId", "503"), "Scan rule: 1");
    }

    @Test
    void editSoftwareDetails() throws Exception {
        has(op("operation", "editSoftwareDetails", "softwareId", "501"), "Suite family: true", "<p>Acme Office 2019</p>", "value=\"Office package\"");
    }

    @Test
    void softwareDetails() throws Exception {
        has(op("operation", "showSoftwareDetails", "softwareId", "501", "selectedSiteId", "501"), "CI type Software", "INSTALLATIONS=2", "LICENSED=1", "PURCHASED=1", "COMPLIANCETYPEID=2", "expired=1");
    }

    @Test
    void installationsUsersAndHistory() throws Exception {
        has(op("operation", "showInstallationDetails", "softwareId", "501"), "Installations: 3", "Licensed: [ws-br-1, ws-hq-1]", "Unlicensed: [ws-hq-2]");
        has(op("operation", "showUserDetails", "softwareId", "501"), "Users: [John Doe, administrator]", "Departments: [Finance]");
        has(op("operation", "showHistoryDetails", "softwareId", "501"), "<h1>showHistoryDetails</h1>");
        has(op("operation", "showautoallocatepage"), "<h1>showautoallocatepage</h1>");
    }

    @Test
    void completeLicenseDetails() throws Exception {
        // The 4 own licences plus the 2 upgrade licences give the total of 6.
        has(op("operation", "showCompleteLicenseDetails", "softwareId", "501"), "Own licences: 4; total: 6; upgrade licences: {Acme Office 2016=2}", "Allocated: 2 (own 2;");
    }

    @Test
    void siteBasedCompliance() throws Exception {
        // siteFilter 3 keeps site 502, whose complianceTypeId is 3, and the next assertion shows
        // that site 501 is left out.
        String page = op("operation", "showsitebasedcompliance", "softwareId", "501", "siteFilter", "3");
        has(page, "licenses=3, complianceTypeId=3, installations=1, siteId=502");
        assertTrue(!page.contains("siteId=501"));
    }

    @Test
    void licenseDetails() throws Exception {
        // The type counts are keyed by negative and site ids. For software 502 with a selected
        // site, the company-wide count is 2 while the listed counts are 0.
        has(op("operation", "showLicenseDetails", "softwareId", "501"), "By type: -1=4 -3=2 -4=0 501=1 502=3", "Upgraded from: Acme Office 2016");
        has(op("operation", "showLicenseDetails", "softwareId", "502", "selectedSiteId", "501"), "Company-wide: 2;", "By type: -1=0 501=0");
    }

    @Test
    void softwareListAndCount() throws Exception {
        // The software of manufacturer 501 is ordered by name, not by id, as the order 502, 501,
        // 505, 503 shows.
        assertEquals("<data><software id='502'><![CDATA[Acme Office 2016]]></software><software id='501'><![CDATA[Acme Office 2019]]></software>"
                + "<software id='505'><![CDATA[Acme Office Pro 2019]]></software><software id='503'><![CDATA[Acme Suite]]></software></data>", op("operation", "fetchsoftwarelist", "swManufacturer", "501"));
        // The Total row is the sum of the listed type counts: 2 + 1 + 0 = 3.
        assertEquals("<data><softwaretype id='501' type='Managed' count='2'/><softwaretype id='502' type='Freeware' count='1'/><softwaretype id='503' type='Prohibited' count='0'/>"
                + "<softwaretype id='-1' type='Total' count='3'/></data>", op("operation", "fetchsoftwarecount", "swManufacturer", "-1", "siteId", "501"));
    }

    @Test
    void validateReconcile() throws Exception {
        // The two ids are sent under the repeated key softwareId. A valid pair answers their names
        // and ids with success, and a pair from different manufacturers answers failure with the
        // reason.
        assertEquals("{\"data\":[{\"name\":\"Acme Office 2019\",\"id\":501},{\"name\":\"Acme Office Pro 2019\",\"id\":505}],\"response\":\"success\"}",
                op("operation", "validateSoftwareReconcile", "softwareId", "501", "softwareId", "505"));
        has(op("operation", "validateSoftwareReconcile", "softwareId", "501", "softwareId", "504"), "\"response\":\"failure\"", "same manufacturer");
    }
}
