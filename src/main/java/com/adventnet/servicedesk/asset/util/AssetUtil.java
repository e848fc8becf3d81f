package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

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
     * The name of the workstation's domain (SystemInfoDomain, DomainInfo), or null.
     */
    public String getDomainNameForWSid(Long workstationId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemInfoDomain"));
        query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        query.addJoin(new Join("SystemInfoDomain", "DomainInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("SystemInfoDomain", "WORKSTATIONID"), workstationId, 0));
        return (String) ResourcesUtil.getInstance().get(query).getFirstValue("DomainInfo", "DOMAINNAME");
    }

    /**
     * Whether the workstation's user is asked before a remote control (SystemInfo.ISPROMPTUSER).
     */
    public Boolean getIsPromptUser(Long workstationId) throws Exception {
        return (Boolean) getSystemInfo(workstationId).getFirstValue("SystemInfo", "ISPROMPTUSER");
    }

    public String getWorkstationName(Long workstationId) throws Exception {
        return (String) getSystemInfo(workstationId).getFirstValue("SystemInfo", "WORKSTATIONNAME");
    }

    private DataObject getSystemInfo(Long workstationId) throws Exception {
        return ResourcesUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationId, 0));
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

    /**
     * The CI type name of the software, null when it has none.
     */
    public static String getSwCIType(Long softwareId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT t.TYPENAME FROM SoftwareList s JOIN CIType t ON t.TYPEID = s.CITYPEID WHERE s.SOFTWAREID = ?", softwareId);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /**
     * The user may reach the resource (a licence, whose id is a Resources id, else a workstation) when it
     * lies in a site mapped to the user, or in no site and the user holds "Resources not in any site".
     */
    public boolean isUserAllowed(Long userId, Long resourceId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT SITEID FROM SoftwareLicense WHERE LICENSEID = ? UNION ALL SELECT SITEID FROM ResourceLocation WHERE RESOURCEID = ? AND RESOURCEID NOT IN (SELECT LICENSEID FROM SoftwareLicense)", resourceId, resourceId);
        Object siteId = rows.isEmpty() ? null : rows.get(0)[0];
        if (siteId == null) {
            return ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
        }
        return !SoftwareUtil.query("SELECT 1 FROM UserSiteMapping WHERE USERID = ? AND SITEID = ?", userId, siteId).isEmpty();
    }

    /**
     * True when the resource's state is Disposed or Expired.
     */
    public boolean isDisposedORExpired(Long resourceId) throws Exception {
        return !SoftwareUtil.query("SELECT 1 FROM Resources r JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID WHERE r.RESOURCEID = ? AND s.DISPLAYSTATE IN ('Disposed', 'Expired')", resourceId).isEmpty();
    }

    /**
     * Sets the workstations' last agent scan time to now (their inventory changed).
     */
    public void updateLastAgentScanTime(Long[] workstationIds) throws Exception {
        for (Long workstationId : workstationIds) {
            SoftwareUtil.execute("UPDATE SystemInfo SET LASTAGENTSCANTIME = ? WHERE WORKSTATIONID = ?", System.currentTimeMillis(), workstationId);
        }
    }

    /**
     * True when the endpoint-management server manages the asset: its last audit came from the
     * "UEM Agent".
     */
    public boolean isAssetFromDC(Long resourceId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("LastAuditInfo"));
        query.addSelectColumn(Column.getColumn("LastAuditInfo", "*"));
        query.addJoin(new Join("LastAuditInfo", "AuditHistory", new String[]{"LAST_AUDITID"}, new String[]{"AUDITID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AuditHistory", "DiscoveryTypeConstants", new String[]{"SCANTYPE"}, new String[]{"TYPEID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), resourceId, 0)
                .and(new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), "UEM Agent", 0)));
        return ResourcesUtil.getInstance().get(query).containsTable("LastAuditInfo");
    }

    /**
     * A new ErrorLog row of the module.
     */
    public Row getErrorRow(String message, String module, String details) {
        Row row = new Row("ErrorLog");
        row.set("MODULE", module);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("LOGTIME", System.currentTimeMillis());
        return row;
    }

    /** The first column of the first row of a query, null when it answers no row. */
    static Object firstValue(String sql, Object... params) throws Exception {
        List<Object[]> rows = SoftwareUtil.query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private static Long longValue(String sql, Object... params) throws Exception {
        Object value = firstValue(sql, params);
        return value == null ? null : ((Number) value).longValue();
    }

    /** The name product types carry for one of the internal product types (Workstation, Server, ...). */
    public String getEditedProductType(String internalName) throws Exception {
        return internalName;
    }

    /** The product type (name) of the product. */
    public String getComponentType(Long componentId) throws Exception {
        return (String) firstValue("SELECT t.COMPONENTTYPENAME FROM ComponentDefinition d JOIN ComponentType t ON t.COMPONENTTYPEID = d.COMPONENTTYPEID WHERE d.COMPONENTID = ?", componentId);
    }

    public String getComponentName(Long componentId) throws Exception {
        return (String) firstValue("SELECT COMPONENTNAME FROM ComponentDefinition WHERE COMPONENTID = ?", componentId);
    }

    /** The product type of the product. */
    public Long getComponentTypeId(Long componentId) throws Exception {
        return longValue("SELECT COMPONENTTYPEID FROM ComponentDefinition WHERE COMPONENTID = ?", componentId);
    }

    /** The product type of that name. */
    public Long getComponentTypeId(String typeName) throws Exception {
        return longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?", typeName);
    }

    /** The product type of one of the internal product types' names. */
    public Long getComponentTypeId(String internalName, boolean isInternal) throws Exception {
        return getComponentTypeId(getEditedProductType(internalName));
    }

    /** Asset, Component, Consumable or Software: the resource type of the product type. */
    public String getResourceTypeForComponentTypeId(Long componentTypeId) throws Exception {
        return (String) firstValue("SELECT r.TYPE FROM ComponentType t JOIN ResourceType r ON r.RESOURCETYPEID = t.RESOURCETYPEID WHERE t.COMPONENTTYPEID = ?", componentTypeId);
    }

    /** True when the product is a component (its type's resource type is Component). */
    public boolean isComponent(Long componentId) throws Exception {
        return "Component".equals(getResourceTypeForComponentTypeId(getComponentTypeId(componentId)));
    }

    /** True when the product is an IT asset: resource type Asset, category IT. */
    public boolean isITResource(Long componentId) throws Exception {
        return firstValue("SELECT 1 FROM ComponentDefinition d JOIN ComponentType t ON t.COMPONENTTYPEID = d.COMPONENTTYPEID JOIN ResourceType r ON r.RESOURCETYPEID = t.RESOURCETYPEID"
                + " JOIN ResourceCategory c ON c.RESOURCECATEGORYID = t.RESOURCECATEGORYID WHERE d.COMPONENTID = ? AND r.TYPE = 'Asset' AND c.CATEGORY = 'IT'", componentId) != null;
    }

    /** True when the resource is a workstation (it has system details). */
    public boolean isWorkstation(Long resourceId) throws Exception {
        return firstValue("SELECT 1 FROM SystemInfo WHERE WORKSTATIONID = ?", resourceId) != null;
    }

    /**
     * Whether the licence leaves room for more IT assets. The installation has no licence, so it
     * allows none beyond what was there.
     */
    public boolean isLicenseCountAvailable() {
        return false;
    }

    /** The number of IT assets the licence allows: none without a licence. */
    public int getWorkstationCount() {
        return 0;
    }

    /** The CI type mapped to the product type (CIType.MAPTO), else the given one. */
    public Long getMappedCITypedForComponent(Long componentTypeId, DataObject dobj, Long ciTypeId) throws Exception {
        Long mapped = longValue("SELECT TYPEID FROM CIType WHERE MAPTO = ?", componentTypeId);
        return mapped != null ? mapped : ciTypeId;
    }

    /** Every product type with its ResourceType and ResourceCategory rows. */
    public DataObject getAllComponentTypes() throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ComponentType"));
        query.addJoin(new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ComponentType", "ResourceCategory", new String[]{"RESOURCECATEGORYID"}, new String[]{"RESOURCECATEGORYID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ComponentType", "*"));
        query.addSelectColumn(Column.getColumn("ResourceType", "*"));
        query.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
        return ResourcesUtil.getInstance().get(query);
    }
}
