package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The help desk that the running request or task works for.
 */
public class MDHThreadLocal {

    /**
     * The id of the installation's one help desk (GlobalConfig MDH/HelpdeskId).
     */
    public static Long getHelpdesk() throws Exception {
        return Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("HelpdeskId", "MDH", "1"));
    }
}
