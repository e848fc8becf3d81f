package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Stores the scanned network devices: the device's CI, its CI type's tables (keyed by CIID), its
 * Resources row and its NetworkInfo rows (keyed by WORKSTATIONID, the resource id).
 */
public class NetworkEntitiesAuditUtil {

    /**
     * The resource of the device's name, null when there is none.
     */
    public Long checkIfDeviceExists(String name, DataObject deviceDO) throws Exception {
        return AssetUtil.getInstance().getResourceID(name);
    }

    /**
     * Adds the device in the site: a CI of the CI type that maps to the product type, the product of
     * the model, and the device's rows linked to them.
     */
    public void addAsset(String model, String name, DataObject deviceDO, Long componentTypeId, Long siteId, boolean isScan) throws Exception {
        Row ci = new Row("CI");
        ci.set("CINAME", name);
        ci.set("CITYPEID", ciTypeOf(componentTypeId));
        ci.set("SITEID", siteId);
        Row resource = deviceDO.getFirstRow("Resources");
        if (resource == null) {
            resource = new Row("Resources");
            deviceDO.addRow(resource);
        }
        for (String table : ((WritableDataObject) deviceDO).getTableNames()) {
            for (Iterator it = deviceDO.getRows(table); it.hasNext();) {
                Row row = (Row) it.next();
                if (row.getColumns().contains("CIID")) {
                    row.set("CIID", ci.get("CIID"));
                }
            }
        }
        resource.set("RESOURCENAME", name);
        resource.set("COMPONENTID", AssetUtil.getInstance().getComponentDefIdForDiscovery(model, null, componentTypeId));
        deviceDO.addRow(ci);
        Row location = new Row("ResourceLocation");
        location.set("RESOURCEID", resource.get("RESOURCEID"));
        location.set("SITEID", siteId);
        deviceDO.addRow(location);
        ResourcesUtil.getInstance().add(deviceDO);
    }

    /**
     * Gives the device (resource resourceId) the scanned rows in place of its old ones.
     */
    public void updateAsset(String model, String name, Long resourceId, DataObject deviceDO, Long componentTypeId, Long siteId, boolean isScan) throws Exception {
        List<Object[]> found = SoftwareUtil.query("SELECT CIID FROM Resources WHERE RESOURCEID = ?", resourceId);
        Object ciId = found.get(0)[0];
        SoftwareUtil.execute("UPDATE Resources SET COMPONENTID = ? WHERE RESOURCEID = ?", AssetUtil.getInstance().getComponentDefIdForDiscovery(model, null, componentTypeId), resourceId);
        DataObject rows = new WritableDataObject();
        for (String table : ((WritableDataObject) deviceDO).getTableNames()) {
            if (table.equalsIgnoreCase("Resources")) {
                continue;
            }
            String key = table.equalsIgnoreCase("NetworkInfo") ? "WORKSTATIONID" : "CIID";
            Object keyValue = key.equals("CIID") ? ciId : resourceId;
            SoftwareUtil.execute("DELETE FROM " + table + " WHERE " + key + " = ?", keyValue);
            for (Iterator it = deviceDO.getRows(table); it.hasNext();) {
                Row row = (Row) it.next();
                Row copy = new Row(table);
                for (String column : row.getColumns()) {
                    copy.set(column, column.equals(key) ? keyValue : row.get(column));
                }
                rows.addRow(copy);
            }
        }
        ResourcesUtil.getInstance().add(rows);
    }

    private static Long ciTypeOf(Long componentTypeId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT TYPEID FROM CIType WHERE MAPTO = ? ORDER BY TYPEID", componentTypeId);
        return rows.isEmpty() ? null : ((Number) rows.get(0)[0]).longValue();
    }
}
