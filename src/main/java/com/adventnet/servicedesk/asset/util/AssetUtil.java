package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Asset helpers.
 */
public class AssetUtil {

    private static AssetUtil assetUtil = null;

    /**
     * True when this instance is a remote site server that sends its scans to a central server
     * (the DISTRIBUTEDASSETSCANINFO/IS_REMOTE setting).
     */
    public static boolean isRemote = isRemoteServer();

    public static synchronized AssetUtil getInstance() {
        if (assetUtil == null) {
            assetUtil = new AssetUtil();
        }
        return assetUtil;
    }

    private static boolean isRemoteServer() {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REMOTE", "DISTRIBUTEDASSETSCANINFO"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A TCP port number: 1 to 65535.
     */
    public boolean isValidPort(int port) {
        return port > 0 && port <= 65535;
    }
}
