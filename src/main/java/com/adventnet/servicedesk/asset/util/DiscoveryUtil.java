package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Discovery of the machines on the scanned networks.
 */
public class DiscoveryUtil {

    private static DiscoveryUtil discoveryUtil = null;

    public static synchronized DiscoveryUtil getInstance() {
        if (discoveryUtil == null) {
            discoveryUtil = new DiscoveryUtil();
        }
        return discoveryUtil;
    }

    /**
     * True when the host name is in the comma-separated ScanSettings/EXCLUDE_FROM_SCAN setting
     * (case-insensitive).
     */
    public Boolean isExcludeFromScan(String hostName) throws Exception {
        String excluded = GlobalConfigUtil.getInstance().getGlobalConfigValue("EXCLUDE_FROM_SCAN", "ScanSettings", "");
        for (String name : excluded.split(",")) {
            if (hostName != null && name.trim().equalsIgnoreCase(hostName.trim())) {
                return true;
            }
        }
        return false;
    }
}
