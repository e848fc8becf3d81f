package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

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

    /** Organization admins exist only in a multi-help-desk setup. */
    public boolean isOrganizationAdmin() {
        return isMDHSetup() && com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
    }

    /** Limits a query to the current help desk; one help desk here, so nothing to add. */
    public void updateHelpdeskCriteria(com.adventnet.ds.query.SelectQuery query) {
    }
}
