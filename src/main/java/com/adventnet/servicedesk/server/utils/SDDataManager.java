package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Facts about the server installation.
 */
public class SDDataManager {

    private static SDDataManager sdDataManager = null;

    public static synchronized SDDataManager getInstance() {
        if (sdDataManager == null) {
            sdDataManager = new SDDataManager();
        }
        return sdDataManager;
    }

    /**
     * True when the product runs under another brand (GlobalConfig BuildInfo/Rebranded).
     */
    public boolean isRebranded() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Rebranded", "BuildInfo"));
    }

    /** A demo installation (GlobalConfig BuildInfo/DEMO_BUILD true) refuses some edits. */
    public boolean isDemoBuild() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEMO_BUILD", "BuildInfo", "false"));
    }
}
