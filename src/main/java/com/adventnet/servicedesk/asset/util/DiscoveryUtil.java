/*
 * Serves a lazily created shared instance with four tasks: reading the device types sorted by id,
 * checking a host name against a global scan-exclusion list, tidying a comma-separated address
 * list, and storing a virtual machine's details. The virtual machine path first resolves the
 * workstation from its name and site. It then builds the column list, the placeholder list and the
 * value list from the property entries in the same loop, so each value stays aligned with its
 * column. Apart from the singleton, the methods share no state.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Discovery of the machines on the scanned networks.
 */
public class DiscoveryUtil {

    private static DiscoveryUtil discoveryUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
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
            // A null host name never matches, and both sides are trimmed, so the setting " pc1
            // ,PC2" matches "pc2".
            if (hostName != null && name.trim().equalsIgnoreCase(hostName.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The addresses (comma separated) trimmed, an IPv4 address without leading zeros
     * ("010.001.002.003" gives "10.1.2.3").
     */
    public String getValidIpAddress(String addresses) {
        if (addresses == null) {
            return null;
        }
        List<String> valid = new ArrayList<String>();
        for (String address : addresses.split(",")) {
            address = address.trim();
            // Only four dot-separated groups of one to three digits are rewritten; host names and
            // other forms pass through trimmed.
            if (address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                StringBuilder sb = new StringBuilder();
                for (String part : address.split("\\.")) {
                    // Integer.parseInt drops leading zeros ("001" gives 1), and the dot goes in
                    // front of every group but the first.
                    sb.append(sb.length() == 0 ? "" : ".").append(Integer.parseInt(part));
                }
                address = sb.toString();
            }
            // Entries left empty by ",," or a trailing comma are dropped, so "a,,b," gives "a, b".
            if (!address.isEmpty()) {
                valid.add(address);
            }
        }
        return String.join(", ", valid);
    }

    public void addOrUpdateVMDetails(String resourceName, Properties vmProps, Long hostId) throws Exception {
        // Passes a null site to the four-argument form.
        addOrUpdateVMDetails(resourceName, vmProps, null, hostId);
    }

    /**
     * Stores the virtual machine details (keys named as the VMInfo columns, "Name" aside) of the
     * workstation of the name (in the site), hosted by hostId.
     */
    public void addOrUpdateVMDetails(String resourceName, Properties vmProps, Long siteId, Long hostId) throws Exception {
        Long workstationId = AssetUtil.getInstance().getResourceID(resourceName, siteId);
        // An unknown workstation throws before anything is written.
        if (workstationId == null) {
            throw new ServiceDeskException("No workstation " + resourceName + " for the virtual machine details");
        }
        StringBuilder columns = new StringBuilder("WORKSTATIONID, HOSTID");
        StringBuilder marks = new StringBuilder("?, ?");
        List<Object> values = new ArrayList<Object>();
        values.add(workstationId);
        values.add(hostId);
        for (Map.Entry<Object, Object> e : vmProps.entrySet()) {
            // The key "Name" is skipped by an exact, case-sensitive match; every other key is
            // upper-cased to give its column name.
            if (!"Name".equals(e.getKey())) {
                columns.append(", ").append(((String) e.getKey()).toUpperCase());
                marks.append(", ?");
                values.add(e.getValue());
            }
        }
        // MERGE keyed on WORKSTATIONID updates the workstation's row when one exists and inserts
        // one otherwise.
        SoftwareUtil.execute("MERGE INTO VMInfo (" + columns + ") KEY (WORKSTATIONID) VALUES (" + marks + ")", values.toArray());
    }
}
