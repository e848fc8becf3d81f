package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.File;

/**
 * Facts about the server installation: its root folder (system property server.home, by default
 * the working directory), brand and build.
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

    /**
     * The root folder, ending with a file separator.
     */
    public String getRootDir() {
        String home = new File(System.getProperty("server.home", System.getProperty("user.dir"))).getAbsolutePath();
        return home.endsWith(File.separator) ? home : home + File.separator;
    }

    public String getBuildNumber() {
        return "14000";
    }

    public String getProductName() {
        try {
            return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getProductName();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the build kind", e);
        }
    }
}
