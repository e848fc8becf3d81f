/*
 * Calls the domain servlet's actions by query string and compares the plain-text answers, changing
 * Authentication and LoginPage values in GlobalConfig to switch its behaviour. Several domains
 * come back joined with a pipe, and when there is no result the answer is the text null.
 */
package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.WebTestBase;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import org.junit.jupiter.api.Test;

class AJaxDomainServletTest extends WebTestBase {

    private static final String URL = "/servlet/AJaxDomainServlet?action=";

    private static void setAuthentication(String parameter, String value) throws Exception {
        setSetting("Authentication", parameter, value);
    }

    /**
     * Updates one GlobalConfig value, picked by category and parameter.
     */
    private static void setSetting(String category, String parameter, String value) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("GlobalConfig");
        query.setUpdateColumn("PARAMVALUE", value);
        query.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0)));
        ResourcesUtil.getInstance().update(query);
    }

    @Test
    void searchDomainListsTheImportedDomainsOfTheLoginName() throws Exception {
        // The login name matches regardless of case: JDOE here and jdoe elsewhere give the same
        // domains.
        assertEquals("CORP|SALES", get("administrator", URL + "searchDomain&search=JDOE"));
        assertEquals("null", get("administrator", URL + "searchDomain&search=nobody"));
    }

    @Test
    void searchDomainWithADAuthenticationKeepsPublicDomainsOnly() throws Exception {
        // With AD authentication on only CORP remains; finally switches it off, and the last call
        // checks that isADEnabled follows the setting.
        setAuthentication("ADAuthentication", "true");
        try {
            assertEquals("CORP", get("administrator", URL + "searchDomain&search=jdoe"));
            assertEquals("true", get("administrator", URL + "isADEnabled"));
        } finally {
            setAuthentication("ADAuthentication", "false");
        }
        assertEquals("false", get("administrator", URL + "isADEnabled"));
    }

    @Test
    void searchLocalAuthDomainShowsDashAsNotInDomain() throws Exception {
        // Guests may call this action, by GET and by form POST; the administrator login is
        // expected to answer Not in Domain.
        assertEquals("Not in Domain", get("guest", URL + "searchLocalAuthDomain&search=administrator"));
        assertEquals("CORP|SALES", post("guest", URL + "searchLocalAuthDomain", form("search", "jdoe")));
    }

    @Test
    void domainSettingsDecideTheAnswer() throws Exception {
        // With domain filtering off the answer is showAllDomains instead of a list, and with the
        // dropdown off the local lookup answers null; both are restored at the end, in reverse
        // order.
        setAuthentication("DomainFiltering", "false");
        assertEquals("showAllDomains", get("administrator", URL + "searchDomain&search=jdoe"));
        setAuthentication("DomainDropdown", "false");
        assertEquals("null", get("administrator", URL + "searchLocalAuthDomain&search=jdoe"));
        setAuthentication("DomainDropdown", "true");
        setAuthentication("DomainFiltering", "true");
    }

    @Test
    void hideLoginDetailsAndUnknownActions() throws Exception {
        assertEquals("false", get("administrator", URL + "hideLoginDetails"));
        // The setting stays on after this test.
        setSetting("LoginPage", "hideLoginDetails", "true");
        assertEquals("true", get("administrator", URL + "hideLoginDetails"));
        // An unknown action also answers the text null.
        assertEquals("null", get("administrator", URL + "noSuchAction"));
    }
}
