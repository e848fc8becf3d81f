package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;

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

    /**
     * The DiscoveryConfiguration row of the network.
     */
    public DataObject getNetworkInfo(Long networkId) throws Exception {
        return ResourcesUtil.getInstance().get("DiscoveryConfiguration", new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKID"), networkId, 0));
    }

    /**
     * Deletes the networks; their NetworkCredentials rows go with them (ON DELETE CASCADE).
     */
    public void deleteNetworks(ArrayList<Long> networkIds) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKID"), networkIds.toArray(new Long[0]), 8));
    }
}
