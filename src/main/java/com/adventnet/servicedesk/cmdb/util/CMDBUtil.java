package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Configuration management database helpers.
 */
public class CMDBUtil {

    private static CMDBUtil cmdbUtil = null;

    public static synchronized CMDBUtil getInstance() {
        if (cmdbUtil == null) {
            cmdbUtil = new CMDBUtil();
        }
        return cmdbUtil;
    }

    /**
     * The CMDB is on for the signed-in user who holds the EnableCMDB role.
     */
    public boolean isCMDBEnabled(HttpServletRequest request) {
        return request.isUserInRole("EnableCMDB");
    }

    /**
     * The CI of the workstation (Resources.CIID), null when it has none.
     */
    public Long getConfigurationItemID(Long workstationId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT CIID FROM Resources WHERE RESOURCEID = ?", workstationId);
        return rows.isEmpty() || rows.get(0)[0] == null ? null : ((Number) rows.get(0)[0]).longValue();
    }

    /**
     * Writes a CIHistory entry of the CI: the values joined, as the previous value for a delete
     * (operation 3) and as the current value otherwise (1 add, 2 edit), by the user (the current
     * user when null), at the time given (now when null).
     */
    public void handleAddDeleteCIhistory(Object oldData, Object newData, Long ciId, String tableName, int operation, Long time, ArrayList values, Long userId) throws Exception {
        if (ciId == null) {
            return;
        }
        String text = values == null ? null : String.join(",", values);
        SoftwareUtil.execute("INSERT INTO CIHistory (CIID, TABLENAME, OPERATION, PREV_VALUE, CURRENT_VALUE, USERID, OPERATIONTIME) VALUES (?, ?, ?, ?, ?, ?, ?)", ciId, tableName, operation,
                operation == 3 ? text : null, operation == 3 ? null : text, userId != null ? userId : currentUserId(), time != null ? time : System.currentTimeMillis());
    }

    private Row historyRow(Object ciId, String table, int operation, String mode, String description) throws Exception {
        Row row = new Row("CIHistory");
        row.set("CIID", ciId);
        row.set("TABLENAME", table);
        row.set("OPERATION", operation);
        row.set("OPERATIONTIME", System.currentTimeMillis());
        row.set("OPERATIONMODE", mode);
        row.set("DESCRIPTION", description);
        row.set("USERID", currentUserId());
        return row;
    }

    /** The user of the API request being served, else of the HTTP request. */
    private static Long currentUserId() throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        return userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
    }

    /** The history row of a new CI (its name as description), in a new DataObject the caller saves. */
    public DataObject handleCIHistoryForCIAdd(AddCIForm form, Object id, String editMode, String name) throws Exception {
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        dobj.addRow(historyRow(id, null, 1, form.getOperationMode(), name));
        return dobj;
    }

    /**
     * Adds to newdo one edit history row with a CIHistoryDiff row per changed column (TABLE.COLUMN)
     * of newdo's rows against the rows of olddo with the same key (or the one row of a one-row table);
     * when not isEdit, a row of a table olddo does not hold (an asset's CI) against the stored row, as
     * the store holds it before the write.
     * The CI is the first row's key (an asset's: its Resources.CIID).
     */
    public void insertCIHistoryInfo(DataObject newdo, AddCIForm form, DataObject olddo, boolean isEdit) throws Exception {
        List<String> tables = ((WritableDataObject) newdo).getTableNames();
        if (tables.isEmpty()) {
            return;
        }
        Row first = newdo.getFirstRow(tables.get(0));
        Object ciId = "Resources".equals(tables.get(0)) ? first.get("CIID") : first.get(first.getPKColumns().get(0));
        List<Row> diffs = new ArrayList<Row>();
        for (String table : tables) {
            for (Iterator<?> it = newdo.getRows(table); it.hasNext();) {
                Row row = (Row) it.next();
                Row old = findByKey(olddo, row);
                if (old == null && olddo.size(table) == 1 && newdo.size(table) == 1) {
                    old = olddo.getFirstRow(table); // a one-row table whose key changed (a user's department)
                }
                if (old == null && !isEdit && !olddo.containsTable(table)) {
                    old = storedRow(row);
                }
                for (Object column : row.getColumns()) {
                    Object now = row.get((String) column);
                    Object before = old == null ? null : old.get((String) column);
                    if (!String.valueOf(now).equals(String.valueOf(before))) {
                        Row diff = new Row("CIHistoryDiff");
                        diff.set("COLUMNNAME", table + "." + column);
                        diff.set("PREV_VALUE", before == null ? null : before.toString());
                        diff.set("CURRENT_VALUE", now == null ? null : now.toString());
                        diffs.add(diff);
                    }
                }
            }
        }
        if (diffs.isEmpty()) {
            return;
        }
        Row history = historyRow(ciId, tables.get(0), 2, form.getOperationMode(), null);
        newdo.addRow(history);
        for (Row diff : diffs) {
            diff.set("HISTORYID", history.get("HISTORYID"));
            newdo.addRow(diff);
        }
    }

    private static Row storedRow(Row row) throws Exception {
        Criteria key = null;
        for (Object column : row.getPKColumns()) {
            Criteria c = new Criteria(Column.getColumn(row.getTableName(), (String) column), row.get((String) column), QueryConstants.EQUAL);
            key = key == null ? c : key.and(c);
        }
        DataObject stored = key == null ? null : ResourcesUtil.getInstance().get(row.getTableName(), key);
        return stored == null || !stored.containsTable(row.getTableName()) ? null : stored.getFirstRow(row.getTableName());
    }

    private static Row findByKey(DataObject dobj, Row row) throws Exception {
        if (row.getPKColumns().isEmpty()) {
            return null;
        }
        Row template = new Row(row.getTableName());
        for (Object column : row.getPKColumns()) {
            template.set((String) column, row.get((String) column));
        }
        return dobj.findRow(template);
    }

    private static Long longValue(String sql, Object... params) throws Exception {
        List<Object[]> rows = SoftwareUtil.query(sql, params);
        return rows.isEmpty() || rows.get(0)[0] == null ? null : ((Number) rows.get(0)[0]).longValue();
    }

    /** The asset (Resources row) of the CI, null when the CI is not an asset's. */
    public Long getResourceID(Long ciId) throws Exception {
        return longValue("SELECT RESOURCEID FROM Resources WHERE CIID = ?", ciId);
    }

    public Long getCIIDForResourceId(Long resourceId) throws Exception {
        return getConfigurationItemID(resourceId);
    }

    /** The CI type of the CI. */
    public Long getCITypeId(Long ciId) throws Exception {
        return longValue("SELECT CITYPEID FROM CI WHERE CIID = ?", ciId);
    }

    /** The CI type of the asset's CI. */
    public Long getCITypeIdForResource(Long resourceId) throws Exception {
        return longValue("SELECT c.CITYPEID FROM Resources r JOIN CI c ON c.CIID = r.CIID WHERE r.RESOURCEID = ?", resourceId);
    }

    /** The CI type mapped to the product type (CIType.MAPTO), else Base Element. */
    public Long getCITypeIdForComponentTypeID(Long componentTypeId) throws Exception {
        Long typeId = longValue("SELECT TYPEID FROM CIType WHERE MAPTO = ?", componentTypeId);
        return typeId != null ? typeId : getInternalCITypeId("Base Element");
    }

    /** The CI type of the product's product type. */
    public Long getCITypeIdForComponent(Long componentId) throws Exception {
        return getCITypeIdForComponentTypeID(longValue("SELECT COMPONENTTYPEID FROM ComponentDefinition WHERE COMPONENTID = ?", componentId));
    }

    /** The product type the CI type is mapped to, null when none. */
    public static Long getComponentTypeIdForCITypeId(Long ciTypeId) throws Exception {
        return longValue("SELECT MAPTO FROM CIType WHERE TYPEID = ?", ciTypeId);
    }

    /** The CI type of one of the internal CI type names (Base Element, Workstation, Server). */
    public Long getInternalCITypeId(String internalName) throws Exception {
        return getCITypeId(getEditedCIType(internalName));
    }

    /** The ancestor of the CI type right below Base Element (the type itself at that level). */
    public Long getTopMostParentCITypeID(Long ciTypeId) throws Exception {
        Long current = ciTypeId;
        Long parent = longValue("SELECT PARENTTYPEID FROM CIType WHERE TYPEID = ?", current);
        Long root = getInternalCITypeId("Base Element");
        while (parent != null && !parent.equals(root)) {
            current = parent;
            parent = longValue("SELECT PARENTTYPEID FROM CIType WHERE TYPEID = ?", current);
        }
        return current;
    }

    public boolean isDefaultCIType(Long ciTypeId) throws Exception {
        return Boolean.TRUE.equals(SoftwareUtil.query("SELECT ISDEFAULT FROM CIType WHERE TYPEID = ?", ciTypeId).stream().findFirst().map(r -> r[0]).orElse(null));
    }

    /** True when the CI type is Server or below it. */
    public boolean isServerForCIType(Long ciTypeId) throws Exception {
        return getInternalCITypeId("Server").equals(getTopMostParentCITypeID(ciTypeId));
    }

    /** True when the CI is a workstation's (its asset has system details). */
    public boolean isWorkstationCI(Long ciId) throws Exception {
        return !SoftwareUtil.query("SELECT 1 FROM Resources r JOIN SystemInfo s ON s.WORKSTATIONID = r.RESOURCEID WHERE r.CIID = ?", ciId).isEmpty();
    }

    /** The table of the CI type's attributes (CIType.TABLENAME). */
    public static String getCITypeTableName(Long ciTypeId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT TABLENAME FROM CIType WHERE TYPEID = ?", ciTypeId);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /**
     * Moves the CI to another CI type in dobj: CI.CITYPEID changes, the attribute row of the old
     * type's table is deleted and an empty one of the new type's table added (the row is kept
     * when both types share the table).
     */
    public DataObject handleCITypeChange(Object ciId, Long newCITypeId, DataObject dobj) throws Exception {
        if (!dobj.containsTable("CI")) {
            dobj.merge(ResourcesUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL)));
        }
        Row ciRow = dobj.getFirstRow("CI");
        Long oldTypeId = (Long) ciRow.get("CITYPEID");
        if (newCITypeId == null || newCITypeId.equals(oldTypeId)) {
            return dobj;
        }
        String oldTable = oldTypeId == null ? null : getCITypeTableName(oldTypeId);
        if (oldTable != null) {
            DataObject oldRow = ResourcesUtil.getInstance().get(oldTable, new Criteria(Column.getColumn(oldTable, "CIID"), ciId, QueryConstants.EQUAL));
            if (oldRow.containsTable(oldTable) && !dobj.containsTable(oldTable)) {
                dobj.merge(oldRow);
            }
            if (dobj.containsTable(oldTable) && !oldTable.equals(getCITypeTableName(newCITypeId))) {
                dobj.deleteRow(dobj.getFirstRow(oldTable));
            }
        }
        String newTable = getCITypeTableName(newCITypeId);
        if (newTable != null && !newTable.equals(oldTable)) {
            Row row = new Row(newTable);
            row.set("CIID", ciId);
            dobj.addRow(row);
        }
        ciRow.set("CITYPEID", newCITypeId);
        dobj.updateRow(ciRow);
        return dobj;
    }

    /** Links a virtual machine's CI to its host's CI (VMInfo.HOSTID, a resource id): "Virtual host of". */
    public DataObject updateVMRelationship(DataObject dobj) throws Exception {
        Long hostId = (Long) dobj.getFirstValue("VMInfo", "HOSTID");
        Long hostCI = hostId == null ? null : getCIIDForResourceId(hostId);
        if (hostCI != null && dobj.containsTable("CI")) {
            Row relation = new Row("CIRelationships");
            relation.set("CIID", hostCI);
            relation.set("CIID2", dobj.getFirstValue("CI", "CIID"));
            relation.set("RELATIONSHIPTYPEID", getRelationshipTypeId(getEditedRelationshipType("Virtual host of")));
            dobj.addRow(relation);
        }
        return dobj;
    }

    public Long getRelationshipTypeId(String name) throws Exception {
        return longValue("SELECT RELATIONSHIPTYPEID FROM CIRelationshipType WHERE NAME = ?", name);
    }

    /** The name relationship types carry for an internal one ("Used by"). */
    public String getEditedRelationshipType(String internalName) {
        return internalName;
    }

    /** The CI type as the administrators renamed it; CI types are not renamed here, so the name given. */
    public String getEditedCIType(String ciType) {
        return ciType;
    }

    /** The id of the CI type of that name (CIType.TYPEID), or null. */
    public Long getCITypeId(String ciType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CIType", "TYPENAME"), ciType, QueryConstants.EQUAL, false);
        return (Long) ResourcesUtil.getInstance().get("CIType", criteria).getFirstValue("CIType", "TYPEID");
    }

    /** The CI type and the types it inherits from; CI types have no parents here, so the type alone. */
    public Vector getParentCITypeIds(Long ciTypeId, Object unused) {
        Vector types = new Vector();
        types.add(ciTypeId);
        return types;
    }

    /** The attributes (table Attributes) of the CI types. */
    public DataObject getCITypeAttrDOFromCache(Vector ciTypeIds) throws Exception {
        return ResourcesUtil.getInstance().get("Attributes", new Criteria(Column.getColumn("Attributes", "CITYPEID"), ciTypeIds.toArray(), QueryConstants.IN));
    }

    /**
     * Puts the value under the name of the CI type's attribute whose keyColumn (an Attributes
     * column) is key; false when the type has no such attribute.
     */
    public Boolean setAttributeNameAndValueInJSON(String keyColumn, String key, String value, boolean unused, JSONObject json, String dateFormat, Long ciTypeId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Attributes", keyColumn), key, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("Attributes", "CITYPEID"), ciTypeId, QueryConstants.EQUAL));
        Object attribute = ResourcesUtil.getInstance().get("Attributes", criteria).getFirstValue("Attributes", "ATTRIBUTE");
        if (attribute != null) {
            json.put(attribute.toString(), value);
        }
        return attribute != null;
    }

    /**
     * Adds the CI type of the product type (the first ComponentType row), mapped to it.
     */
    public void createCITypeFormProductType(DataObject productTypeDO) throws Exception {
        Row productType = productTypeDO.getFirstRow("ComponentType");
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row ciType = new Row("CIType");
        ciType.set("TYPENAME", productType.get("COMPONENTTYPENAME"));
        ciType.set("MAPTO", productType.get("COMPONENTTYPEID"));
        ciType.set("ISDEFAULT", false);
        ciType.set("ISVISIBLE", true);
        dataObject.addRow(ciType);
        ResourcesUtil.getInstance().add(dataObject);
    }

    public DataObject getDefaultCITypes() throws Exception {
        return ResourcesUtil.getInstance().get("CIType", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CIType", "ISDEFAULT"), true, com.adventnet.ds.query.QueryConstants.EQUAL));
    }

    public DataObject getAllCITypes() throws Exception {
        return ResourcesUtil.getInstance().get("CIType", null);
    }

    /**
     * The attributes (Attributes rows) of the CI type.
     */
    public DataObject getCITypeAttributesDo(Long ciTypeId, Object unused) throws Exception {
        com.adventnet.ds.query.SelectQueryImpl query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Attributes"));
        query.addJoin(new com.adventnet.ds.query.Join("Attributes", "CITypeAttribute", new String[]{"ATTRIBUTEID"}, new String[]{"ATTRIBUTEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Attributes", "*"));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeId, com.adventnet.ds.query.QueryConstants.EQUAL));
        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * Adds an attribute to the CI type: the next free ATTRIBUTE_n column of its table, which is
     * added to the table. Answers the attribute's id.
     */
    public static Long addCIAttribute(String attribute, String description, String dataTypeId, String typeOfField, Object unused1, Long ciTypeId, Object unused2, Object unused3) throws Exception {
        String table = getInstance().getCITypeTableName(ciTypeId);
        int n = 1;
        while (!SoftwareUtil.query("SELECT 1 FROM Attributes a JOIN CITypeAttribute c ON c.ATTRIBUTEID = a.ATTRIBUTEID WHERE c.CITYPEID = ? AND a.COLUMNNAME = ?", ciTypeId, "ATTRIBUTE_" + n).isEmpty()) {
            n++;
        }
        SoftwareUtil.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS ATTRIBUTE_" + n + " VARCHAR(250)");
        com.adventnet.persistence.DataAccess.clearMetaCache();
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("Attributes");
        row.set("CITYPEID", ciTypeId);
        row.set("COLUMNNAME", "ATTRIBUTE_" + n);
        row.set("ATTRIBUTE", attribute);
        row.set("DATATYPEID", dataTypeId);
        row.set("DESCRIPTION", description);
        row.set("TYPEOFFIELD", typeOfField);
        dataObject.addRow(row);
        Row link = new Row("CITypeAttribute");
        link.set("CITYPEID", ciTypeId);
        link.set("ATTRIBUTEID", row.get("ATTRIBUTEID"));
        dataObject.addRow(link);
        ResourcesUtil.getInstance().add(dataObject);
        return (Long) row.get("ATTRIBUTEID");
    }

    public String getAttributeColumnName(Long attributeId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT COLUMNNAME FROM Attributes WHERE ATTRIBUTEID = ?", attributeId);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /**
     * The CIs of the resources of the names, in their order (names without a CI left out).
     */
    public ArrayList getCIIDForResources(List names) throws Exception {
        ArrayList<Long> ciIds = new ArrayList<Long>();
        for (Object name : names) {
            Long ciId = longValue("SELECT CIID FROM Resources WHERE RESOURCENAME = ? AND CIID IS NOT NULL ORDER BY RESOURCEID", name);
            if (ciId != null) {
                ciIds.add(ciId);
            }
        }
        return ciIds;
    }

    public Long getInternalRelTypeId(String internalName) throws Exception {
        return getRelationshipTypeId(internalName);
    }

    /**
     * Relates the form's CI to each checked CI (a relationship already there is kept).
     */
    public void addRelationshipForCI(AddRelationshipForWSForm form) throws Exception {
        if (form.getciId() == null || form.getCheckbox() == null) {
            return;
        }
        for (String ciId2 : form.getCheckbox()) {
            SoftwareUtil.execute("DELETE FROM CIRelationships WHERE CIID = ? AND CIID2 = ? AND RELATIONSHIPTEXT IS NOT DISTINCT FROM ?", Long.valueOf(form.getciId()), Long.valueOf(ciId2), form.getRelationshipText());
            SoftwareUtil.execute("INSERT INTO CIRelationships (CIID, CIID2, RELATIONSHIPTYPEID, RELATIONSHIPTEXT) VALUES (?, ?, ?, ?)", Long.valueOf(form.getciId()), Long.valueOf(ciId2), Long.valueOf(form.getRelationshipTypeId()), form.getRelationshipText());
        }
    }

    public Vector getResourceIDVec(ArrayList ciIds) throws Exception {
        Vector<Long> resourceIds = new Vector<Long>();
        for (Object ciId : ciIds) {
            Long resourceId = getResourceID((Long) ciId);
            if (resourceId != null) {
                resourceIds.add(resourceId);
            }
        }
        return resourceIds;
    }

    /**
     * Adds the department of the form in its site, with its CI; answers the DepartmentDefinition row.
     */
    public DataObject handleAddCI(DepartmentDefForm form) throws Exception {
        Long siteId = form.getCiSite() == null ? null : Long.valueOf(form.getCiSite());
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row ci = new Row("CI");
        ci.set("CINAME", form.getCiName());
        ci.set("CITYPEID", Long.valueOf(form.getCiTypeId()));
        ci.set("DESCRIPTION", form.getDescription());
        ci.set("SITEID", siteId);
        dataObject.addRow(ci);
        Row department = new Row("DepartmentDefinition");
        department.set("DEPTNAME", form.getDepartmentName());
        department.set("SITEID", siteId);
        dataObject.addRow(department);
        return ResourcesUtil.getInstance().add(dataObject);
    }

    /**
     * The CI of the user (PortalUsers.CIID).
     */
    public Long getCIIDForUser(Long userId) throws Exception {
        return longValue("SELECT CIID FROM PortalUsers WHERE USERID = ?", userId);
    }
}
