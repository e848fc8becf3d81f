package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What is known of the integrated endpoint-management product: its name (GlobalConfig
 * Integrations/ProductName), its build, the build this program needs, and whether it is
 * compatible (the last build check; before one in this run, the stored
 * DESKTOPCENTRAL/DC_COMPATABLE_BUILD).
 */
public class UEMMetaDataUtil {

    private static Logger logger = Logger.getLogger(UEMMetaDataUtil.class.getName());
    private static int buildNumber = 0;
    private static int compatibleBuildNumber = 0;
    private static Boolean isUEMCompatible = null;
    public static boolean isToolsAddonAvailable = false;

    public static String getProductName() {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("ProductName", "Integrations");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the integrated product name", e);
            return null;
        }
    }

    public static void setBuildNumber(int build) {
        buildNumber = build;
    }

    public static void setCompatibleBuildNumber(int build) {
        compatibleBuildNumber = build;
    }

    public static void setUEMCompatibility(boolean compatible) {
        isUEMCompatible = compatible;
    }

    public static boolean isUEMCompatible() {
        if (isUEMCompatible == null) {
            try {
                return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_COMPATABLE_BUILD", "DESKTOPCENTRAL"));
            } catch (Exception e) {
                logger.log(Level.WARNING, "Cannot read the stored build compatibility", e);
                return false;
            }
        }
        return isUEMCompatible;
    }
}
