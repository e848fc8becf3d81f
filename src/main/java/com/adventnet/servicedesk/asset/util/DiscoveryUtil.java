package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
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
     * The device types (DeviceTypes rows, by id).
     */
    public DataObject getDeviceTypeDO() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DeviceTypes"));
        query.addSelectColumn(Column.getColumn("DeviceTypes", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("DeviceTypes", "DEVICETYPEID"), true));
        return DataAccessUtil.getInstance().get(query);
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
