package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Asset helpers.
 */
public class AssetUtil {

    private static AssetUtil assetUtil = null;

    /**
     * True when this instance is a remote site server that sends its scans to a central server
     * (the DistributedAssetScan/IS_REMOTE setting; DISTRIBUTEDASSETSCANINFO holds the accepted build range).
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
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REMOTE", "DistributedAssetScan"));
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
        query.setCriteria(new Criteria(Column.getColumn("SystemInfoDomain", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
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
        return ResourcesUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
    }

    /**
     * The DiscoveryConfiguration row of the network.
     */
    public DataObject getNetworkInfo(Long networkId) throws Exception {
        return ResourcesUtil.getInstance().get("DiscoveryConfiguration", new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKID"), networkId, QueryConstants.EQUAL));
    }

    /**
     * Deletes the networks; their NetworkCredentials rows go with them (ON DELETE CASCADE).
     */
    public void deleteNetworks(ArrayList<Long> networkIds) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKID"), networkIds.toArray(new Long[0]), QueryConstants.IN));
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
        query.setCriteria(new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), "UEM Agent", QueryConstants.EQUAL)));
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

    public Object getCategoryId(String category) throws Exception {
        return longValue("SELECT RESOURCECATEGORYID FROM ResourceCategory WHERE CATEGORY = ?", category);
    }

    public Object getResourceTypeId(String type) throws Exception {
        return longValue("SELECT RESOURCETYPEID FROM ResourceType WHERE TYPE = ?", type);
    }

    /**
     * The product types (ComponentType) with their internal types (InternalComponentType).
     */
    public DataObject getComponentTypes() throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ComponentType"));
        query.addJoin(new Join("ComponentType", "InternalComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ComponentType", "*"));
        query.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * The product (ComponentDefinition) of the name and type, added (in the computer group "Others")
     * when there is none.
     */
    public Long getComponentDefIdForDiscovery(String name, String manufacturer, Long componentTypeId) throws Exception {
        Long componentId = longValue("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ? AND COMPONENTTYPEID = ?", name, componentTypeId);
        if (componentId == null) {
            DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
            Row product = new Row("ComponentDefinition");
            product.set("COMPONENTNAME", name);
            product.set("MANUFACTURERNAME", manufacturer);
            product.set("COMPONENTTYPEID", componentTypeId);
            dataObject.addRow(product);
            Row group = new Row("ComponentDefinitionComputer");
            group.set("COMPONENTID", product.get("COMPONENTID"));
            group.set("COMPUTERGROUPID", longValue("SELECT COMPUTERGROUPID FROM ComputerGroup WHERE GROUPNAME = 'Others'"));
            dataObject.addRow(group);
            ResourcesUtil.getInstance().add(dataObject);
            componentId = (Long) product.get("COMPONENTID");
        }
        return componentId;
    }

    public Long getResourceID(String name) throws Exception {
        return longValue("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = ? ORDER BY RESOURCEID", name);
    }

    /**
     * The resource of the name in the site (any site when siteId is null).
     */
    public Long getResourceID(String name, Long siteId) throws Exception {
        return siteId == null ? getResourceID(name)
                : longValue("SELECT r.RESOURCEID FROM Resources r JOIN ResourceLocation l ON l.RESOURCEID = r.RESOURCEID WHERE r.RESOURCENAME = ? AND l.SITEID = ? ORDER BY r.RESOURCEID", name, siteId);
    }

    /**
     * Stores a scanned workstation: its Resources and SystemInfo rows and the rows linked to the new
     * Resources row. A workstation of the same name in the site gets the scanned values, the scanned
     * rows in place of its old ones (table by table) and the audit (auditRow); the answer is then its
     * id in a Vector. A new one is added in the site with its CI and the answer is null.
     */
    public Vector handleScanData(DataObject scanned, String siteId, Object unused1, Row auditRow, boolean unused2, Object unused3, Long discoveryType, Object unused4, boolean unused5) throws Exception {
        Row resource = scanned.getFirstRow("Resources");
        Long site = siteId == null ? null : Long.valueOf(siteId);
        Long existing = getResourceID((String) resource.get("RESOURCENAME"), site);
        if (existing != null && SoftwareUtil.query("SELECT 1 FROM SystemInfo WHERE WORKSTATIONID = ?", existing).isEmpty()) {
            existing = null;
        }
        if (existing == null) {
            Long ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponent((Long) resource.get("COMPONENTID"));
            Row ci = new Row("CI");
            ci.set("CINAME", resource.get("RESOURCENAME"));
            ci.set("CITYPEID", ciTypeId);
            ci.set("SITEID", site);
            scanned.addRow(ci);
            Row attributes = new Row(CMDBUtil.getCITypeTableName(ciTypeId));
            attributes.set("CIID", ci.get("CIID"));
            scanned.addRow(attributes);
            resource.set("CIID", ci.get("CIID"));
            Row location = new Row("ResourceLocation");
            location.set("RESOURCEID", resource.get("RESOURCEID"));
            location.set("SITEID", site);
            scanned.addRow(location);
            ResourcesUtil.getInstance().add(scanned);
            return null;
        }
        Object newId = resource.get("RESOURCEID");
        DataObject rows = new WritableDataObject();
        for (String table : ((WritableDataObject) scanned).getTableNames()) {
            if (table.equalsIgnoreCase("Resources")) {
                continue;
            }
            boolean keyed = false;
            for (java.util.Iterator it = scanned.getRows(table); it.hasNext();) {
                Row row = (Row) it.next();
                for (String column : row.getColumns()) {
                    if (row.get(column) == newId) {
                        row.set(column, existing);
                        keyed |= column.equals("WORKSTATIONID");
                    }
                }
                rows.addRow(row);
            }
            if (keyed) {
                SoftwareUtil.execute("DELETE FROM " + table + " WHERE WORKSTATIONID = ?", existing);
            }
        }
        SoftwareUtil.execute("UPDATE Resources SET COMPONENTID = ?, IPADDRESSES = ?, CHASSISTYPEID = ?, WARRANTYEXPIRY = ? WHERE RESOURCEID = ?",
                resource.get("COMPONENTID"), resource.get("IPADDRESSES"), resource.get("CHASSISTYPEID"), resource.get("WARRANTYEXPIRY"), existing);
        ResourcesUtil.getInstance().add(rows);
        if (auditRow != null) {
            addAudit(existing, (String) auditRow.get("AUDITSTATUS"), (String) auditRow.get("COMMENTS"), null, 0, discoveryType, null);
        }
        Vector result = new Vector();
        result.add(existing);
        return result;
    }

    /**
     * Records an audit of the workstation and makes it its last one.
     */
    public void addAudit(Long workstationId, String status, String comments, Object unused1, int unused2, Long discoveryType, Object unused3) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row history = new Row("AuditHistory");
        history.set("WORKSTATIONID", workstationId);
        history.set("SCANTYPE", discoveryType);
        history.set("AUDITSTATUS", status);
        history.set("COMMENTS", comments);
        history.set("AUDITTIME", System.currentTimeMillis());
        dataObject.addRow(history);
        ResourcesUtil.getInstance().add(dataObject);
        SoftwareUtil.execute("MERGE INTO LastAuditInfo (WORKSTATIONID, LAST_AUDITID, LAST_SUCCESS_AUDITID) KEY (WORKSTATIONID) VALUES (?, ?, ?)", workstationId, history.get("AUDITID"), history.get("AUDITID"));
    }

    public Object getVMServerTypeId(String serverType) throws Exception {
        return longValue("SELECT TYPEID FROM VMServerTypes WHERE SERVERTYPE = ?", serverType);
    }

    public void addErrorLog(Row errorRow) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        dataObject.addRow(errorRow);
        ResourcesUtil.getInstance().add(dataObject);
    }

    /**
     * The sites (id to name) mapped to the user.
     */
    public Map getUserSites(Long userId) throws Exception {
        return sites(SoftwareUtil.query("SELECT o.ORG_ID, o.NAME FROM SDOrganization o JOIN UserSiteMapping m ON m.SITEID = o.ORG_ID WHERE m.USERID = ? ORDER BY o.NAME", userId));
    }

    /**
     * All sites (id to name).
     */
    public Map getAllSites() throws Exception {
        return sites(SoftwareUtil.query("SELECT o.ORG_ID, o.NAME FROM SDOrganization o JOIN SiteDefinition s ON s.SITEID = o.ORG_ID ORDER BY o.NAME"));
    }

    private static Map sites(List<Object[]> rows) {
        Map<Long, String> sites = new LinkedHashMap<Long, String>();
        for (Object[] row : rows) {
            sites.put(((Number) row[0]).longValue(), (String) row[1]);
        }
        return sites;
    }
}
