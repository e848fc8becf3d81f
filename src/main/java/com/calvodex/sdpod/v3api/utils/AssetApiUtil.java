package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The asset side of the asset entities: owners, costs, depreciation, sites, searches, links and
 * the asset operations (copy, configure_depreciation, asset_left_nav).
 */
public class AssetApiUtil {

    private static AssetApiUtil assetApiUtil = null;

    public static synchronized AssetApiUtil getInstance() {
        if (assetApiUtil == null) {
            assetApiUtil = new AssetApiUtil();
        }
        return assetApiUtil;
    }

    private static List<Object[]> query(String sql, Object... params) throws Exception {
        return SoftwareUtil.query(sql, params);
    }

    private static Object firstValue(String sql, Object... params) throws Exception {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private static Long longValue(String sql, Object... params) throws Exception {
        Object value = firstValue(sql, params);
        return value == null ? null : ((Number) value).longValue();
    }

    private static HashSet<Long> ids(String sql, Object... params) throws Exception {
        HashSet<Long> toReturn = new HashSet<Long>();
        for (Object[] row : query(sql, params)) {
            toReturn.add(((Number) row[0]).longValue());
        }
        return toReturn;
    }

    private static Long refId(JSONObject json, String key) {
        Object value = json == null ? null : json.opt(key);
        value = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
        return value instanceof Number ? (Long) ((Number) value).longValue() : null;
    }

    // ------------------------------------------------------------------ input and owners

    /** The element of a bulk input with that id. */
    public static JSONObject getInputJSONForBulkOp(JSONArray input, Object id) {
        for (int i = 0; input != null && i < input.length(); i++) {
            JSONObject element = input.optJSONObject(i);
            if (element != null && String.valueOf(element.opt("id")).equals(String.valueOf(id))) {
                return element;
            }
        }
        return null;
    }

    /** The states whose assets must have an owner (with the states that merely allow one when asked). */
    public static ArrayList<Long> getOwnerMandatoryStates(boolean mandatoryOnly) throws Exception {
        return new ArrayList<Long>(ids("SELECT RESOURCESTATEID FROM ResourceState WHERE ISOWNERSHIPMANDATORY = TRUE" + (mandatoryOnly ? "" : " OR ISOWNERSHIPENABLED = TRUE")));
    }

    /**
     * The owner rows of a new asset from its input: ResourceOwner (user, department), and
     * ResourceAssociation for an asset it is used by, ResourceLease for loan dates; empty when the
     * input names no owner.
     */
    public static DataObject getAssetOwnerDetails(InputData inputData, Long loggedInUser, Row resourceRow) throws Exception {
        EntityBeanObject bean = inputData.getCurrentBeanObject();
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Long userId = refId(bean, "user");
        Long deptId = refId(bean, "department");
        Long usedBy = refId(bean, "used_by_asset");
        if (userId == null && deptId == null && usedBy == null) {
            return dobj;
        }
        Object resourceId = resourceRow.get("RESOURCEID");
        Row owner = new Row("ResourceOwner");
        owner.set("RESOURCEID", resourceId);
        owner.set("USERID", userId);
        owner.set("DEPTID", deptId);
        dobj.addRow(owner);
        if (usedBy != null) {
            Row association = new Row("ResourceAssociation");
            association.set("RESOURCEID", resourceId);
            association.set("ASSTTORESOURCEID", usedBy);
            association.set("RESOURCEOWNERID", owner.get("RESOURCEOWNERID"));
            dobj.addRow(association);
        }
        if (!bean.isNull("loan_start") || !bean.isNull("loan_end")) {
            Row lease = new Row("ResourceLease");
            lease.set("RESOURCEID", resourceId);
            lease.set("STARTTIME", bean.isNull("loan_start") ? null : bean.get("loan_start"));
            lease.set("ENDTIME", bean.isNull("loan_end") ? null : bean.get("loan_end"));
            dobj.addRow(lease);
        }
        return dobj;
    }

    /** Links the new barcode row of dobj to the asset. */
    public static void addBarcodeRowToDO(DataObject dobj, Object resourceId) throws Exception {
        Row resourceRow = dobj.getFirstRow("Resources");
        resourceRow.set("BARCODEID", dobj.getFirstRow("Barcodes").get("BARCODEID"));
        dobj.updateRow(resourceRow);
    }

    /** The asset's product changed: its depreciation values belong to the old product and go. */
    public static void updateComponentIdChanges(DataObject dobj, Long newComponentId, Long oldComponentId, AssetBean bean) throws Exception {
        if (Boolean.TRUE.equals(dobj.getFirstValue("Resources", "ISDEPRECIATIONCALCULATED")) && dobj.getFirstValue("Resources", "ISDEPRECIATIONCONFIGURED") != null
                && getInstance().getResourceDepreciation((Long) dobj.getFirstValue("Resources", "RESOURCEID")) == null) {
            Row resourceRow = dobj.getFirstRow("Resources");
            resourceRow.set("ISDEPRECIATIONCALCULATED", Boolean.FALSE);
            dobj.updateRow(resourceRow);
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL));
        }
    }

    private Long getResourceDepreciation(Long resourceId) throws Exception {
        return longValue("SELECT RESOURCEID FROM ResourceDepreciation WHERE RESOURCEID = ?", resourceId);
    }

    // ------------------------------------------------------------------ kinds of assets

    public static Long getComponentID(Long resourceId) throws Exception {
        return longValue("SELECT COMPONENTID FROM Resources WHERE RESOURCEID = ?", resourceId);
    }

    /** IT or Non-IT: the category of the product type. */
    public static String getResourceCategoryForComponentType(Long componentTypeId) throws Exception {
        return (String) firstValue("SELECT c.CATEGORY FROM ComponentType t JOIN ResourceCategory c ON c.RESOURCECATEGORYID = t.RESOURCECATEGORYID WHERE t.COMPONENTTYPEID = ?", componentTypeId);
    }

    public static String getResourceTypeForComponentTypeId(Long componentTypeId) throws Exception {
        return AssetUtil.getInstance().getResourceTypeForComponentTypeId(componentTypeId);
    }

    public boolean isITResource(Long resourceId) throws Exception {
        return AssetUtil.getInstance().isITResource(getComponentID(resourceId));
    }

    public boolean isComponentByResourceId(Long resourceId) throws Exception {
        return resourceId != null && AssetUtil.getInstance().isComponent(getComponentID(resourceId));
    }

    /** True when the workstation is a virtual machine (it has VM details). */
    public boolean isVirtualMachine(Long resourceId) throws Exception {
        return firstValue("SELECT 1 FROM VMInfo WHERE WORKSTATIONID = ?", resourceId) != null;
    }

    /** True for a virtual host or machine (SystemInfo.VMTYPE other than 0, or VM details). */
    public static boolean isVirtualDevice(Long resourceId) throws Exception {
        Object vmType = firstValue("SELECT VMTYPE FROM SystemInfo WHERE WORKSTATIONID = ?", resourceId);
        return (vmType != null && ((Number) vmType).intValue() != 0) || getInstance().isVirtualMachine(resourceId);
    }

    /** The name of the product type. */
    public String getInternalProductTypeName(Long componentTypeId) throws Exception {
        return (String) firstValue("SELECT COMPONENTTYPENAME FROM ComponentType WHERE COMPONENTTYPEID = ?", componentTypeId);
    }

    /** The resources (components) associated to the asset. */
    public static List<Long> getImmediateAssociatedResources(Long resourceId, boolean direct) throws Exception {
        return new ArrayList<Long>(ids("SELECT RESOURCEID FROM ResourceAssociation WHERE ASSTTORESOURCEID = ?", resourceId));
    }

    // ------------------------------------------------------------------ lists

    /** filter_by.id of list_info: a product type. */
    public Long getFilterByData(JSONObject listInfo) {
        JSONObject filterBy = listInfo == null ? null : listInfo.optJSONObject("filter_by");
        return filterBy == null || !(filterBy.opt("id") instanceof Number) ? null : filterBy.getLong("id");
    }

    /** The ids of the Disposed assets, as a sub-query column. */
    public Column getDisposedDerivedColumn() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        query.addJoin(new Join("Resources", "ResourceState", new String[] {"RESOURCESTATEID"}, new String[] {"RESOURCESTATEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        query.setCriteria(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.EQUAL));
        return new DerivedColumn("RESOURCEID", query);
    }

    /** Assets whose name, product or barcode contains the text. */
    public HashSet<Long> getOptimiedAssetSearchCriteriaForAssetAPI(String text) throws Exception {
        String like = "%" + text.toLowerCase() + "%";
        return ids("SELECT r.RESOURCEID FROM Resources r LEFT JOIN ComponentDefinition d ON d.COMPONENTID = r.COMPONENTID LEFT JOIN Barcodes b ON b.BARCODEID = r.BARCODEID"
                + " WHERE LOWER(r.RESOURCENAME) LIKE ? OR LOWER(d.COMPONENTNAME) LIKE ? OR LOWER(b.BARCODE) LIKE ?", like, like, like);
    }

    /** Workstations whose name, model or operating system contains the text. */
    public HashSet<Long> getOptimiedWSSearchIdsForAssetAPI(String text) throws Exception {
        String like = "%" + text.toLowerCase() + "%";
        return ids("SELECT s.WORKSTATIONID FROM SystemInfo s JOIN Resources r ON r.RESOURCEID = s.WORKSTATIONID WHERE LOWER(r.RESOURCENAME) LIKE ? OR LOWER(s.MODEL) LIKE ? OR LOWER(s.OSNAME) LIKE ?", like, like, like);
    }

    /** A CI attribute search ({"udf_<column>": value}) on the CI type's table: {"table", "criteria": {column: value}}. */
    public JSONObject getSearchDetails(JSONObject ciAttributes, Long ciTypeId) throws Exception {
        String table = ciTypeId == null ? null : CMDBUtil.getCITypeTableName(ciTypeId);
        JSONObject criteria = new JSONObject();
        for (String key : table == null ? new HashSet<String>() : ciAttributes.keySet()) {
            if (!key.startsWith("udf_")) {
                throw new SDPAPIException(4001, "ci_attributes");
            }
            criteria.put(key.substring(4).toUpperCase(), ciAttributes.get(key));
        }
        return criteria.length() == 0 ? new JSONObject() : new JSONObject().put("table", table).put("criteria", criteria);
    }

    /** The list query joined to the CI type's table with the attribute values matched (contains). */
    public SelectQuery getModifiedSearchQuery(SelectQuery query, JSONObject searchDetails) throws Exception {
        String table = searchDetails.getString("table");
        query.addJoin(new Join("CI", table, new String[] {"CIID"}, new String[] {"CIID"}, Join.INNER_JOIN));
        Criteria criteria = query.getCriteria();
        JSONObject values = searchDetails.getJSONObject("criteria");
        for (String column : values.keySet()) {
            Criteria one = new Criteria(Column.getColumn(table, column), values.get(column).toString(), QueryConstants.CONTAINS, false);
            criteria = criteria == null ? one : criteria.and(one);
        }
        query.setCriteria(criteria);
        return query;
    }

    /** Keeps in a listed bean only the required fields (and id). */
    public void removeExtraFields(EntityBeanObject bean, List<String> requiredFields) {
        for (String key : new ArrayList<String>(bean.keySet())) {
            if (!"id".equals(key) && !requiredFields.contains(key)) {
                bean.remove(key);
            }
        }
    }

    public String getConcatenatedString(JSONArray items, String key) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !item.isNull(key)) {
                values.add(item.get(key).toString());
            }
        }
        return String.join(",", values);
    }

    public String getCIDescription(Long ciId) throws Exception {
        return (String) firstValue("SELECT DESCRIPTION FROM CI WHERE CIID = ?", ciId);
    }

    public String getVendorName(Long vendorId) throws Exception {
        return (String) firstValue("SELECT NAME FROM VendorDefinition WHERE VENDORID = ?", vendorId);
    }

    /** Attribute values of a default CI type as the API answers them: text, blanks as null. */
    public void getConvertedResultObj(JSONObject attributes, String table, Long ciTypeId) {
        for (String key : attributes.keySet()) {
            Object value = attributes.get(key);
            attributes.put(key, value instanceof String && ((String) value).trim().isEmpty() ? JSONObject.NULL : value);
        }
    }

    /** The last audit's error of the workstation (its comments), or the error key when asked for the key. */
    public String getErrorMessage(Long resourceId, boolean asKey) throws Exception {
        String comments = (String) firstValue("SELECT h.COMMENTS FROM LastAuditInfo l JOIN AuditHistory h ON h.AUDITID = l.LAST_AUDITID WHERE l.WORKSTATIONID = ? AND h.AUDITSTATUS = 'FAILED'", resourceId);
        return asKey && comments != null ? "ER_DISCOVERY_FAILURE" : comments;
    }

    public String getDiscoveryTypeName(Long typeId) throws Exception {
        return (String) firstValue("SELECT TYPENAME FROM DiscoveryTypeConstants WHERE TYPEID = ?", typeId);
    }

    /** Constraints of a user-defined field: its column's maximum length. */
    public JSONObject getUDFConstraints(String fieldName, String table, String column) throws Exception {
        Object length = firstValue("SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)", table, column);
        return length == null ? null : new JSONObject().put("max_length", length);
    }

    /** The API name of a user-defined field: "udf_" + its kind + its alias id. */
    public String getDynamicFieldName(String fieldType, Long aliasId) {
        return "udf_" + fieldType.toLowerCase() + aliasId;
    }

    // ------------------------------------------------------------------ sites and costs

    /** A new site of an asset: its components (and their CIs) move with it. */
    public void handleSiteChange(DataObject dobj, Long resourceId, Long newSiteId, Long oldSiteId, boolean isBulk, boolean fromScan) throws Exception {
        for (Long componentId : getImmediateAssociatedResources(resourceId, true)) {
            SoftwareUtil.execute("UPDATE ResourceLocation SET SITEID = ?, REGIONID = ? WHERE RESOURCEID = ?", newSiteId,
                    newSiteId == null ? null : CommonAssetUtil.getInstance().getRegionID(newSiteId), componentId);
            SoftwareUtil.execute("UPDATE CI SET SITEID = ? WHERE CIID = (SELECT CIID FROM Resources WHERE RESOURCEID = ?)", newSiteId, componentId);
        }
    }

    /** Operational and disposal costs (ResourceCost by factor) and the purchase cost of its components. */
    public static HashMap<String, Double> getAssetCosts(Long resourceId) throws Exception {
        HashMap<String, Double> costs = new HashMap<String, Double>();
        costs.put("OperationalCost", sum("SELECT SUM(c.COST) FROM ResourceCost c JOIN ResourceCostFactor f ON f.RESOURCECOSTFACTORID = c.RESOURCECOSTFACTORID WHERE c.RESOURCEID = ? AND f.NAME = 'Operational Cost'", resourceId));
        costs.put("DisposalCost", sum("SELECT SUM(c.COST) FROM ResourceCost c JOIN ResourceCostFactor f ON f.RESOURCECOSTFACTORID = c.RESOURCECOSTFACTORID WHERE c.RESOURCEID = ? AND f.NAME = 'Disposal Cost'", resourceId));
        costs.put("ComponentCost", sum("SELECT SUM(t.PURCHASECOST) FROM ResourceAssociation a JOIN ResourceToCost t ON t.RESOURCEID = a.RESOURCEID WHERE a.ASSTTORESOURCEID = ?", resourceId));
        return costs;
    }

    private static Double sum(String sql, Long resourceId) throws Exception {
        Object value = firstValue(sql, resourceId);
        return value == null ? 0d : ((Number) value).doubleValue();
    }

    /** The total cost of the asset a new component joins, its purchase cost (in dobj) counted. */
    public void updateAssetCosts(DataObject dobj, Long assetId, boolean isNew) throws Exception {
        DataObject costDO = ResourcesUtil.getInstance().get("ResourceToCost", new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetId, QueryConstants.EQUAL));
        if (!costDO.containsTable("ResourceToCost")) {
            return;
        }
        Row row = costDO.getFirstRow("ResourceToCost");
        HashMap<String, Double> costs = getAssetCosts(assetId);
        Object added = isNew ? dobj.getFirstValue("ResourceToCost", "PURCHASECOST") : null;
        double component = costs.get("ComponentCost") + (added == null ? 0d : ((Number) added).doubleValue());
        row.set("TOTALCOST", com.calvodex.servicedesk.asset.util.AssetCostUtil.getInstance().getTotalCost((Double) row.get("PURCHASECOST"), costs.get("OperationalCost"), costs.get("DisposalCost"), component));
        costDO.updateRow(row);
        dobj.merge(costDO);
    }

    /**
     * Straight-line depreciation of the asset from its acquisition date: one
     * ResourceDepreciationValue row a year of its useful life (added to dobj); answers the value
     * today (the purchase cost when it has no acquisition date).
     */
    public static double depreciationCalculation(Object resourceId, TreeMap<String, String> settings, DataObject dobj) throws Exception {
        Object purchase = dobj.containsTable("ResourceToCost") ? dobj.getFirstValue("ResourceToCost", "PURCHASECOST") : null;
        Object acquired = dobj.getFirstValue("Resources", "ACQUISITIONDATE");
        double cost = purchase == null ? 0d : ((Number) purchase).doubleValue();
        int life = settings.containsKey("USEFULLIFE") ? Integer.parseInt(settings.get("USEFULLIFE")) : 0;
        if (acquired == null || life <= 0 || cost <= 0) {
            return cost;
        }
        double salvage = settings.containsKey("SALVAGEVALUE") ? Double.parseDouble(settings.get("SALVAGEVALUE")) : 0d;
        double yearly = (cost - salvage) / life;
        double years = (System.currentTimeMillis() - ((Number) acquired).longValue()) / (365.25d * 24 * 3600 * 1000);
        for (int year = 1; year <= life; year++) {
            Row row = new Row("ResourceDepreciationValue");
            row.set("RESOURCEID", resourceId);
            row.set("DEPRECIATIONYEAR", year);
            row.set("DEPRECIATION", yearly);
            row.set("CURRENTVALUE", cost - yearly * year);
            dobj.addRow(row);
        }
        return Math.max(salvage, cost - yearly * Math.min(Math.max(years, 0d), life));
    }

    // ------------------------------------------------------------------ operations

    /** The tabs of an asset's page: details, CI, history, and hardware and software for workstations. */
    public JSONArray getHeaderTabs(APIRequest apiRequest) throws Exception {
        Long resourceId = "cmdb".equals(apiRequest.entity.getGroup()) ? CMDBUtil.getInstance().getResourceID(apiRequest.entityId) : apiRequest.entityId;
        JSONArray tabs = new JSONArray().put("details").put("relationships").put("history");
        if (AssetUtil.getInstance().isWorkstation(resourceId)) {
            tabs.put("hardware").put("software");
        }
        return tabs;
    }

    /**
     * The operations offered on an asset (transient "type"): common_links for every asset
     * (edit, delete, copy), asset_links adding the depreciation and loan operations, it_asset_links
     * adding the CI.
     */
    public APIResult getLinks(APIRequest apiRequest) throws Exception {
        String type = (String) apiRequest.getTransientValue("type");
        String base = "/api/v3/" + apiRequest.entity.getPluralName() + (apiRequest.entityId == null ? "/{id}" : "/" + apiRequest.entityId);
        JSONObject links = new JSONObject();
        links.put("edit", new JSONObject().put("href", base).put("method", "put"));
        links.put("delete", new JSONObject().put("href", base).put("method", "delete"));
        links.put("copy", new JSONObject().put("href", base + "/copy").put("method", "post"));
        if ("asset_links".equals(type) || "it_asset_links".equals(type)) {
            links.put("configure_depreciation", new JSONObject().put("href", base + "/configure_depreciation").put("method", "put"));
            links.put("loan", new JSONObject().put("href", base).put("method", "put"));
        }
        if ("it_asset_links".equals(type)) {
            links.put("ci", new JSONObject().put("href", "/api/v3/assetcis").put("method", "get"));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links", false);
        er.setData(links);
        return new APIResult(er);
    }

    /**
     * Copies the asset count times through the API: each copy takes its name, product, state,
     * site, location and purchase cost, named "<name> - copy <n>". Answers the copies.
     */
    public APIResult handleCopyAsset(Long resourceId, int count, Long userId, APIRequest apiRequest) throws Exception {
        APIRequest get = SDPAPIUtil.invokeGetAPI(apiRequest.entity.getName(), apiRequest.entityId, null, userId, true, false, false, null);
        if (!SDPAPIUtil.isAPICallSuccessfull(get)) {
            return get.result;
        }
        JSONObject source = get.result.getResultJSON(EntityOperation.GET).getJSONObject(apiRequest.entity.getName());
        String entityName = "cmdb".equals(apiRequest.entity.getGroup()) ? ("workstationci".equals(apiRequest.entity.getName()) ? "workstation" : "asset") : apiRequest.entity.getName();
        JSONArray copies = new JSONArray();
        for (int i = 1; i <= count; i++) {
            JSONObject copy = new JSONObject().put("name", source.getString("name") + " - copy " + i);
            for (String key : new String[] {"product", "state", "site"}) {
                if (source.optJSONObject(key) != null) {
                    copy.put(key, new JSONObject().put("id", source.getJSONObject(key).get("id")));
                }
            }
            for (String key : new String[] {"location", "purchase_cost"}) {
                if (source.has(key) && !source.isNull(key)) {
                    copy.put(key, source.get(key));
                }
            }
            APIRequest added = SDPAPIUtil.invokeAddAPI(entityName, null, copy, userId, false, true, false, false, null, false, false);
            JSONObject answer = added.er.getResultJSON(EntityOperation.ADD);
            if (!SDPAPIUtil.isAPICallSuccessfull(added)) {
                throw new SDPAPIException(answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("message"), 4001);
            }
            copies.put(new JSONObject().put("id", answer.getJSONObject(entityName).get("id")).put("name", copy.getString("name")));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("copy_asset", false);
        er.setData(copies);
        return new APIResult(er);
    }

    /**
     * Depreciation settings of one asset ({"type": "asset"|"product", "depreciation_type" {"id"}
     * (by default 1, Straight Line), "useful_life", "salvage_value"}): stored for the asset, or for
     * its product, then the asset's current cost is worked out again by an edit with
     * depreciationConfigChange.
     */
    public APIResult configureDepreciationForAsset(APIRequest apiRequest, JSONObject config) throws Exception {
        return configureDepreciation(apiRequest, config, new Long[] {apiRequest.entityId});
    }

    /** As configureDepreciationForAsset for each asset of the bulk ids. */
    public APIResult configureDepreciationForAssets(APIRequest apiRequest, JSONObject config) throws Exception {
        return configureDepreciation(apiRequest, config, apiRequest.inputData.getEntityIDs());
    }

    /** Configures each asset the ids name, then works out each asset whose current cost that changes, once. */
    private APIResult configureDepreciation(APIRequest apiRequest, JSONObject config, Long[] ids) throws Exception {
        Set<Long> assets = new LinkedHashSet<Long>();
        for (Long id : ids) {
            Long resourceId = getResourceID(apiRequest, id);
            configure(resourceId, config);
            assets.addAll(depreciatedAssets(resourceId, config));
        }
        JSONArray done = new JSONArray();
        for (Long id : assets) {
            done.put(recalculate(apiRequest, id));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation", false);
        er.setData(done);
        return new APIResult(er);
    }

    /** The asset of an id of the request's entity: a CI entity's id names the CI of its asset. */
    public Long getResourceID(APIRequest apiRequest, Long id) throws Exception {
        return id != null && "cmdb".equals(apiRequest.entity.getGroup()) ? CMDBUtil.getInstance().getResourceID(id) : id;
    }

    /** The assets whose current cost the configuration changes: the asset, or every asset of its product. */
    private static List<Long> depreciatedAssets(Long resourceId, JSONObject config) throws Exception {
        return "product".equals(config.optString("type")) ? new ArrayList<Long>(ids("SELECT RESOURCEID FROM Resources WHERE COMPONENTID = ?", getComponentID(resourceId))) : List.of(resourceId);
    }

    private static void configure(Long resourceId, JSONObject config) throws Exception {
        boolean product = "product".equals(config.optString("type"));
        if (!product && !"asset".equals(config.optString("type"))) {
            throw new SDPAPIException(4001, "type");
        }
        String table = product ? "ComponentDepreciation" : "ResourceDepreciation";
        String key = product ? "COMPONENTID" : "RESOURCEID";
        Object id = product ? getComponentID(resourceId) : resourceId;
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table, key), id, QueryConstants.EQUAL));
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row(table);
        row.set(key, id);
        Long type = refId(config, "depreciation_type");
        row.set("DEPRECIATIONTYPE", type == null ? Long.valueOf(1) : type);
        row.set("USEFULLIFE", config.optInt("useful_life", 0));
        row.set("SALVAGEVALUE", config.optDouble("salvage_value", 0d));
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
    }

    private static JSONObject recalculate(APIRequest apiRequest, Long resourceId) throws Exception {
        HashMap<String, Object> transientValues = new HashMap<String, Object>();
        transientValues.put("depreciationConfigChange", Boolean.TRUE);
        String entityName = AssetUtil.getInstance().isWorkstation(resourceId) ? "workstation" : "asset";
        APIRequest update = SDPAPIUtil.invokeUpdateAPI(entityName, resourceId, null, new JSONObject(), apiRequest.userId, true, true, false, false, transientValues, false, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(update)) {
            throw new SDPAPIException(4004);
        }
        JSONObject asset = update.er.getResultJSON(EntityOperation.UPDATE).getJSONObject(entityName);
        return new JSONObject().put("id", resourceId).put("current_cost", asset.opt("current_cost"));
    }

    /** The product types for the assets' navigation: [{id, name, resource_type, category}]. */
    public APIResult getProductsAsJson() throws Exception {
        JSONArray types = new JSONArray();
        for (Object[] row : query("SELECT t.COMPONENTTYPEID, t.COMPONENTTYPENAME, r.TYPE, c.CATEGORY FROM ComponentType t LEFT JOIN ResourceType r ON r.RESOURCETYPEID = t.RESOURCETYPEID"
                + " LEFT JOIN ResourceCategory c ON c.RESOURCECATEGORYID = t.RESOURCECATEGORYID WHERE r.TYPE IN ('Asset', 'Component') ORDER BY t.COMPONENTTYPENAME")) {
            types.put(new JSONObject().put("id", row[0]).put("name", row[1]).put("resource_type", row[2]).put("category", row[3]));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("asset_left_nav", false);
        er.setData(types);
        return new APIResult(er);
    }
}
