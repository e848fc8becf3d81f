/*
 * Checks the admin home page and the JSON list of admin settings ids, which settings() fetches and
 * unpacks after checking the content type. Tests switch a module on or corrupt a custom module
 * through set(), then restore the value in finally, so the list that other tests see stays the
 * same.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.WebTestBase;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AdminHomeActionTest extends WebTestBase {

    private static final String SETTINGS = "/AdminHome.sd?method=adminSettings";

    /**
     * Sets one column of table on the rows whose keyColumn equals key; used here for GlobalConfig
     * and CustomModule.
     */
    private static void set(String table, String keyColumn, String key, String column, String value) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl(table);
        query.setUpdateColumn(column, value);
        query.setCriteria(new Criteria(Column.getColumn(table, keyColumn), key, 0));
        ResourcesUtil.getInstance().update(query);
    }

    private static List<Object> settings() throws Exception {
        HttpResponse<String> response = send("GET", "administrator", SETTINGS, null);
        // The response must be JSON; its admin_settings array is returned as a plain list of ids.
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        return new JSONObject(response.body()).getJSONArray("admin_settings").toList();
    }

    @Test
    void adminHomeShowsTheTabAndRecordsIt() throws Exception {
        String page = get("administrator", "/AdminHome.sd");
        assertTrue(page.contains("<h1>Admin</h1>"), page);
        assertTrue(page.contains("showWizard: false"), page);
        // Visiting the page records Admin as the tab of user id 1 in the shared map.
        assertEquals("Admin", ServiceDeskUtil.userTabMap.get(1L));
    }

    @Test
    void adminSettingsListTheEntriesOfRolesModulesAndSettings() throws Exception {
        List<Object> ids = settings();
        // Entries expected in the default setup; the second list must be absent in this
        // configuration.
        for (String id : new String[] {"organizationdetails", "sites", "holidays", "notecustomtriggers", "servicelevelagreements",
                "windowsagentconfiguration", "configurationitemtypes", "cmbusinessrules", "cm_building", "globalvariables"}) {
            assertTrue(ids.contains(id), id);
        }
        for (String id : new String[] {"instancesettings", "changetypes", "mobiledevicemanagerplus", "importssl", "telephony"}) {
            assertFalse(ids.contains(id), id);
        }
    }

    @Test
    void guestHasNoPrivilege() throws Exception {
        // A guest gets an error object instead of the list.
        assertEquals("{\"Error\":\"You are not allowed to do this.\"}", get("guest", SETTINGS).trim());
    }

    @Test
    void changeModuleAddsChangeAndReleaseEntries() throws Exception {
        set("GlobalConfig", "PARAMETER", "ChangeModule", "PARAMVALUE", "true");
        // Turning ChangeModule on adds change and release entries; finally turns it back off.
        try {
            List<Object> ids = settings();
            assertTrue(ids.contains("changetypes") && ids.contains("change_webhook") && ids.contains("release-stages"));
        } finally {
            set("GlobalConfig", "PARAMETER", "ChangeModule", "PARAMVALUE", "false");
        }
    }

    @Test
    void failureGivesTheFailedMessage() throws Exception {
        set("CustomModule", "NAME", "cm_visitor", "ENTITYTYPE", "UNKNOWN");
        // An unknown ENTITYTYPE on cm_visitor makes building the list fail with the generic error;
        // finally restores WEB_TAB.
        try {
            assertEquals("{\"Error\":\"The operation failed.\"}", get("administrator", SETTINGS).trim());
        } finally {
            set("CustomModule", "NAME", "cm_visitor", "ENTITYTYPE", "WEB_TAB");
        }
    }
}
