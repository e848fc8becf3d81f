package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Collections;
import java.util.List;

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

    public boolean isMDHSetup() {
        return isEnabled("MDHSetup");
    }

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
}
