package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The CMDB side of the asset entities: CI rows, CI types, the attribute rows of a CI type's table
 * (its columns other than CIID, answered as "ci_<table>_fields": {"udf_<column>": value}) and the
 * relationships of a CI (CIRelationships: CIID is related to CIID2).
 */
public class CMDBApiUtil {

    private static CMDBApiUtil cmdbApiUtil = null;

    public static synchronized CMDBApiUtil getInstance() {
        if (cmdbApiUtil == null) {
            cmdbApiUtil = new CMDBApiUtil();
        }
        return cmdbApiUtil;
    }

    private static Long longValue(String sql, Object... params) throws Exception {
        List<Object[]> rows = SoftwareUtil.query(sql, params);
        return rows.isEmpty() || rows.get(0)[0] == null ? null : ((Number) rows.get(0)[0]).longValue();
    }

    private static Long refId(JSONObject json, String key) {
        JSONObject ref = json == null ? null : json.optJSONObject(key);
        return ref == null || ref.isNull("id") ? null : ref.getLong("id");
    }

    /** The key of a CI type's attributes in a bean: "ci_" + its table in lower case + "_fields". */
    public static String getAttributeKey(Long ciTypeId) throws Exception {
        String table = ciTypeId == null ? null : CMDBUtil.getCITypeTableName(ciTypeId);
        return table == null ? null : "ci_" + table.toLowerCase() + "_fields";
    }

    /** The CI type the request names: ci_type.id of the record, else template.id of metainfo, else the addressed CI's; null when none. */
    public Long getCITypeID(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData == null || apiRequest.entity == null ? null : apiRequest.inputData.getCurrentBeanObject();
        Long typeId = refId(bean, "ci_type");
        JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        typeId = typeId != null ? typeId : refId(input, "template");
        return typeId != null || apiRequest.entityId == null ? typeId : CMDBUtil.getInstance().getCITypeId(apiRequest.entityId);
    }

    /** Sets the CI row from the bean's name, ci_type, site and description when given. */
    public void updateCIRow(Row ciRow, EntityBeanObject bean) throws Exception {
        if (bean.has("name")) {
            ciRow.set("CINAME", bean.opt("name") == JSONObject.NULL ? null : bean.opt("name"));
        }
        if (refId(bean, "ci_type") != null) {
            ciRow.set("CITYPEID", refId(bean, "ci_type"));
        }
        if (bean.has("site")) {
            ciRow.set("SITEID", refId(bean, "site"));
        }
        if (bean.has("description") && !bean.isNull("description")) {
            ciRow.set("DESCRIPTION", bean.get("description"));
        }
    }

    /** The attribute row of the new CI in its type's table. */
    public DataObject addCIDetails(Object ciId, Long ciTypeId) throws Exception {
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        String table = ciTypeId == null ? null : CMDBUtil.getCITypeTableName(ciTypeId);
        if (table != null) {
            Row row = new Row(table);
            row.set("CIID", ciId);
            dobj.addRow(row);
        }
        return dobj;
    }

    /** Writes the bean's attribute values (ci_<table>_fields) into the type table's row of dobj. */
    public void addCIAttributesData(EntityBeanObject bean, Long ciTypeId, DataObject dobj) throws Exception {
        String key = getAttributeKey(ciTypeId);
        JSONObject values = key == null ? null : bean.optJSONObject(key);
        if (values == null) {
            return;
        }
        String table = CMDBUtil.getCITypeTableName(ciTypeId);
        Row row = dobj.getFirstRow(table);
        for (String name : values.keySet()) {
            if (!name.startsWith("udf_")) {
                throw new SDPAPIException(4001, key + "." + name);
            }
            try {
                row.set(name.substring(4).toUpperCase(), values.isNull(name) ? null : values.get(name));
            } catch (IllegalArgumentException e) {
                throw new SDPAPIException(4001, key + "." + name);
            }
        }
        dobj.updateRow(row);
    }

    /** As addCIAttributesData for an edit: the stored attribute row is loaded (or made) first. */
    public void updateCIAttributesData(APIRequest apiRequest, Long ciTypeId, DataObject dobj) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        String key = getAttributeKey(ciTypeId);
        if (key == null || !bean.isUserGivenField(key) && (apiRequest.inputData.getInputJSON() == null || !hasAttributes(apiRequest, key))) {
            return;
        }
        if (!bean.has(key)) {
            bean.put(key, apiRequest.inputData.getInputJSON().getJSONObject(apiRequest.entity.getName()).get(key));
        }
        String table = CMDBUtil.getCITypeTableName(ciTypeId);
        Object ciId = dobj.getFirstValue("CI", "CIID");
        if (!dobj.containsTable(table)) {
            DataObject stored = ResourcesUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "CIID"), ciId, QueryConstants.EQUAL));
            dobj.merge(stored.containsTable(table) ? stored : addCIDetails(ciId, ciTypeId));
        }
        addCIAttributesData(bean, ciTypeId, dobj);
    }

    private static boolean hasAttributes(APIRequest apiRequest, String key) {
        JSONObject given = apiRequest.inputData.getInputJSON().optJSONObject(apiRequest.entity.getName());
        return given != null && given.has(key);
    }

    /** Puts the CI's attributes (ci_<table>_fields) into the bean, whose id is the CI id. */
    public void getCIAttributesData(EntityBeanObject bean, Long ciTypeId, Entity entity) throws Exception {
        String key = getAttributeKey(ciTypeId);
        Long ciId = bean.getId();
        if (key == null || ciId == null) {
            return;
        }
        bean.put(key, attributes(CMDBUtil.getCITypeTableName(ciTypeId), ciId));
    }

    private static JSONObject attributes(String table, Object ciId) throws Exception {
        JSONObject toReturn = new JSONObject();
        DataObject dobj = ResourcesUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "CIID"), ciId, QueryConstants.EQUAL));
        Row row = dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
        Map<String, String> names = row == null ? new LinkedHashMap<String, String>() : attributeNames(row);
        for (Map.Entry<String, String> attribute : names.entrySet()) {
            toReturn.put(attribute.getValue(), row.get(attribute.getKey()) == null ? JSONObject.NULL : row.get(attribute.getKey()));
        }
        return toReturn;
    }

    /** The udf_* name of each attribute column of the row's table, by column (CIID is the key, not an attribute). */
    private static Map<String, String> attributeNames(Row row) {
        Map<String, String> names = new LinkedHashMap<String, String>();
        for (String column : row.getColumns()) {
            if (!"CIID".equals(column)) {
                names.put(column, "udf_" + column.toLowerCase());
            }
        }
        return names;
    }

    /**
     * Adds the attributes of each listed record's CI: the record's ci.id, its own id for the CI
     * entities; the CI's own type decides the table, whatever ciTypeId the caller gives.
     */
    public void getAllCIAttributesData(APIRequest apiRequest, JSONArray rows, Long ciTypeId) throws Exception {
        boolean isCI = "cmdb".equals(apiRequest.entity.getGroup());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Long ciId = isCI ? (Long) row.optLong("id") : row.optJSONObject("ci") != null ? (Long) row.getJSONObject("ci").optLong("id") : CMDBUtil.getInstance().getCIIDForResourceId(row.optLong("id"));
            Long typeId = ciId == null ? null : CMDBUtil.getInstance().getCITypeId(ciId);
            String key = getAttributeKey(typeId);
            if (key != null) {
                row.put(key, attributes(CMDBUtil.getCITypeTableName(typeId), ciId));
            }
        }
    }

    /** fields_required without the CI attribute keys (ci_*_fields and their children). */
    public List<String> removeCIAttFromFieldsRequired(List<String> fields) {
        List<String> toReturn = new ArrayList<String>();
        for (String field : fields) {
            if (!field.matches("ci_.+_fields(\\..*)?")) {
                toReturn.add(field);
            }
        }
        return toReturn;
    }

    /** Adds the CI type's attribute fields to the metainfo: "ci_<table>_fields" with its udf_* children. */
    public void getMetaData(APIRequest apiRequest, JSONObject meta, Entity entity, Long ciTypeId) throws Exception {
        String key = getAttributeKey(ciTypeId);
        if (key == null) {
            return;
        }
        JSONObject children = new JSONObject();
        for (String name : attributeNames(new Row(CMDBUtil.getCITypeTableName(ciTypeId))).values()) {
            children.put(name, new JSONObject().put("name", name).put("type", "string").put("searchable", true).put("sortable", false));
        }
        String typeName = (String) SoftwareUtil.query("SELECT TYPENAME FROM CIType WHERE TYPEID = ?", ciTypeId).get(0)[0];
        meta.getJSONObject("fields").put(key, new JSONObject().put("name", key).put("display_name", typeName + " attributes").put("type", "group").put("fields", children));
    }

    /** A list of CI records: filter_by.id names a CI type. */
    public Criteria getCriteriaForGetList(ListInfo input, Criteria criteria, Entity entity) throws Exception {
        JSONObject filterBy = input.getListInfo().optJSONObject("filter_by");
        if (filterBy == null || filterBy.isNull("id")) {
            return criteria;
        }
        Criteria type = new Criteria(Column.getColumn("CI", "CITYPEID"), filterBy.getLong("id"), QueryConstants.EQUAL);
        return criteria == null ? type : criteria.and(type);
    }

    /** The CI entities list the CIs of assets only. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, Entity entity) throws Exception {
        Criteria scope = new Criteria(Column.getColumn("Resources", "RESOURCEID"), null, QueryConstants.NOT_EQUAL);
        query.setCriteria(query.getCriteria() == null ? scope : query.getCriteria().and(scope));
    }

    /**
     * Adds to dobj the "Used by" relationships of the CI: to the user's CI and to the CI of the
     * asset it is used by (a department has no CI).
     */
    public void handleCIRelationships(Long ciId, Long userId, Long deptId, Long usedByAssetId, DataObject dobj) throws Exception {
        Long usedBy = CMDBUtil.getInstance().getRelationshipTypeId(CMDBUtil.getInstance().getEditedRelationshipType("Used by"));
        Long[] others = {userId == null ? null : longValue("SELECT CIID FROM PortalUsers WHERE USERID = ?", userId),
            usedByAssetId == null ? null : CMDBUtil.getInstance().getCIIDForResourceId(usedByAssetId)};
        for (Long other : others) {
            if (other != null) {
                Row row = new Row("CIRelationships");
                row.set("CIID", ciId);
                row.set("CIID2", other);
                row.set("RELATIONSHIPTYPEID", usedBy);
                dobj.addRow(row);
            }
        }
    }

    /** As handleCIRelationships on an asset edit; the owner row keeps the new relationship, which the next edit replaces. */
    public void handleCIRelationshipsForAssetUpdation(Long ciId, Long userId, Long deptId, Long usedByAssetId, Long actingUserId, Long ciTypeId, DataObject dobj) throws Exception {
        handleCIRelationships(ciId, userId, deptId, usedByAssetId, dobj);
        Iterator<?> relations = dobj.getRows("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId, QueryConstants.EQUAL));
        if (relations.hasNext() && !dobj.containsTable("ResourceOwner")) {
            dobj.merge(ResourcesUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), CMDBUtil.getInstance().getResourceID(ciId), QueryConstants.EQUAL)));
        }
        Row owner = relations.hasNext() ? dobj.getFirstRow("ResourceOwner") : null;
        if (owner != null) {
            owner.set("CIRELATIONSHIPID", ((Row) relations.next()).get("CIRELATIONSHIPID"));
            dobj.updateRow(owner);
        }
    }

    /** The relationship between the two CIs (either direction), null when none. */
    public Long getRelationshipId(Long ciId, Long otherCiId) throws Exception {
        return longValue("SELECT CIRELATIONSHIPID FROM CIRelationships WHERE (CIID = ? AND CIID2 = ?) OR (CIID = ? AND CIID2 = ?)", ciId, otherCiId, otherCiId, ciId);
    }

    /** Adds the "Virtual host of" relationship from the host's CI to the CI of dobj. */
    public void handleVMRelationships(DataObject dobj, boolean isEdit, Long vmHostId) throws Exception {
        Long hostCI = vmHostId == null ? null : CMDBUtil.getInstance().getCIIDForResourceId(vmHostId);
        Object ciId = dobj.getFirstValue("CI", "CIID");
        if (ciId == null && dobj.containsTable("Resources")) {
            ciId = CMDBUtil.getInstance().getCIIDForResourceId((Long) dobj.getFirstValue("Resources", "RESOURCEID"));
        }
        if (hostCI == null || ciId == null || (isEdit && getRelationshipId(hostCI, (Long) ciId) != null)) {
            return;
        }
        Row row = new Row("CIRelationships");
        row.set("CIID", hostCI);
        row.set("CIID2", ciId);
        row.set("RELATIONSHIPTYPEID", CMDBUtil.getInstance().getRelationshipTypeId(CMDBUtil.getInstance().getEditedRelationshipType("Virtual host of")));
        dobj.addRow(row);
    }

    /** Removes the relationship of the CI to its former VM host (a resource id). */
    public void deleteOldVMRelationship(Long ciId, Long oldHostId) throws Exception {
        Long hostCI = oldHostId == null ? null : CMDBUtil.getInstance().getCIIDForResourceId(oldHostId);
        Long relationId = hostCI == null ? null : getRelationshipId(hostCI, ciId);
        if (relationId != null) {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"), relationId, QueryConstants.EQUAL));
        }
    }

    /** Before a CI is deleted: the asset it stands for goes with it (its relationships cascade). */
    public void handleDelete(Long ciId) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Resources", "CIID"), ciId, QueryConstants.EQUAL));
    }

    /** The history of the CI addressed by the request. */
    public JSONArray getCIHistoryJSON(APIRequest apiRequest, Entity entity) throws Exception {
        return UserAPIUtil.getInstance().getCIHistoryJSON(apiRequest, entity);
    }

    /**
     * Moves the CI addressed by the request to the CI type of the input (<entity>.ci_type.id),
     * with a history entry: {"id", "ci_type": {"id"}, "response": "success"}.
     */
    public JSONObject modifyCIType(APIRequest apiRequest, String entityName) throws Exception {
        JSONObject given = apiRequest.inputData.getInputJSON() == null ? null : apiRequest.inputData.getInputJSON().optJSONObject(entityName);
        Long typeId = refId(given, "ci_type");
        Long ciId = apiRequest.entityId;
        if (typeId == null || SoftwareUtil.query("SELECT 1 FROM CIType WHERE TYPEID = ?", typeId).isEmpty()) {
            throw new SDPAPIException(4001, "ci_type");
        }
        DataObject dobj = ResourcesUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
        if (ciId == null || !dobj.containsTable("CI")) {
            throw new SDPAPIException("Invalid entity id " + ciId, 4001, "id");
        }
        Long oldTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
        ResourcesUtil.getInstance().update(CMDBUtil.getInstance().handleCITypeChange(ciId, typeId, dobj));
        if (!typeId.equals(oldTypeId)) {
            ArrayList<String> texts = new ArrayList<String>();
            texts.add("CI type changed from " + oldTypeId + " to " + typeId);
            CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId, "CI", 2, System.currentTimeMillis(), texts, apiRequest.userId);
        }
        return new JSONObject().put("id", ciId).put("ci_type", new JSONObject().put("id", typeId)).put("response", "success");
    }
}
