package com.calvodex.mdh;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The help desks of the installation. This installation runs one IT help desk (GlobalConfig
 * category MDH), not a multi-help-desk setup.
 */
public class MDHSettings {

    private static MDHSettings mdhSettings = null;

    public static synchronized MDHSettings getInstance() {
        if (mdhSettings == null) {
            mdhSettings = new MDHSettings();
        }
        return mdhSettings;
    }

    private static boolean isEnabled(String parameter) {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "MDH"));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isITHelpdesk() {
        return isEnabled("ITHelpdesk");
    }

    /**
     * The help desk of this installation.
     */
    public Object getDefaultHelpdeskId() throws Exception {
        return MDHThreadLocal.getHelpdesk();
    }

    public boolean isMDHSetup() {
        return isEnabled("MDHSetup");
    }

    /**
     * The signed-in user administers the organization (role SDOrgAdmin).
     */
    public boolean isOrganizationAdmin() {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
    }

    /**
     * The help desks the current user can reach: the one help desk of this installation.
     */
    public List<Long> getAccessiblePortals() throws Exception {
        return Collections.singletonList(MDHThreadLocal.getHelpdesk());
    }

    /**
     * True when the current user owns the help desk (GlobalConfig MDH/PortalOwner holds the user id).
     */
    public boolean isPortalOwner() throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return userId != null && userId.toString().equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("PortalOwner", "MDH"));
    }

    public String getPortalShortNameForHelpdesk() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("PortalShortName", "MDH");
    }

    /**
     * The help desk is never retired here, and with no licence nothing expires.
     */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        return false;
    }

    /** Limits a query to the current help desk; one help desk here, so nothing to add. */
    public void updateHelpdeskCriteria(com.adventnet.ds.query.SelectQuery query) {
    }

    /**
     * Reads across all help desks; with one help desk, a plain read.
     */
    public DataObject getAllHelpdeskData(SelectQuery query) throws Exception {
        return ResourcesUtil.getInstance().get(query);
    }

    public void addAllHelpdeskData(DataObject dataObject) throws Exception {
        ResourcesUtil.getInstance().add(dataObject);
    }

    /**
     * The IT help desks by id: this installation's one.
     */
    public Map getITPortals() throws Exception {
        Map portals = new LinkedHashMap();
        portals.put(MDHThreadLocal.getHelpdesk(), "IT Help Desk");
        return portals;
    }

    /** The help desk of an attachment: this installation's one. */
    public Long getHelpdeskId(Long attachmentId) throws Exception {
        return MDHThreadLocal.getHelpdesk();
    }

    /** Updates across all help desks; with one help desk, a plain update. */
    public void updateAllHelpdeskData(com.adventnet.ds.query.UpdateQuery query) throws Exception {
        ResourcesUtil.getInstance().update(query);
    }

    /** The table of a logical table name in the current help desk: with one help desk, the same name. */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }
}
