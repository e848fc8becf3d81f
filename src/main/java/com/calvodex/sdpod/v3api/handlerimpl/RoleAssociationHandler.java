/*
 * Handles the role-association entities, whose names end in "_role_association", by overriding
 * hooks of AdminEntityHandler. It writes audit rows whenever the user assigned to a role is added,
 * removed or replaced. For callers without SDAdmin, it limits support group associations to the
 * caller's sites. It routes two convenience operations to RoleAssociationUtil and narrows role
 * allowed values to roles of the matching kind. For grouped support group lists that ask for a
 * total count, handleSortField stores the grouped query in the request's transient values under
 * "for_total_count", and getMetrics counts that query's rows, so the two must run in that order
 * within one request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleAssociationHandler extends AdminEntityHandler {

    public RoleAssociationHandler(Entity entityobj) {
        super(entityobj);
    }
	private static Logger logger = Logger.getLogger(RoleAssociationHandler.class.getName());

    /**
     * Writes one AdminAuditHistory row and one AdminAuditHistoryDiff row for the "user" column
     * straight into newdo. It always returns an empty list, so nothing here goes through the
     * FieldDiff path.
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
         // The entity name must contain "_role_association", or substring gets -1 and throws. For
         // example, "support_group_role_association" becomes "support_group", and
         // "organization_role_association" becomes "organization" and then "organization_detail".
         String entityName = entity.getName().substring(0, entity.getName().indexOf("_role_association"));
         entityName = entityName.equals("organization")?"organization_detail":entityName;
         Row historyRow = new Row("AdminAuditHistory");
         Row historyDiffRow = new Row("AdminAuditHistoryDiff");
         historyRow.set("ENTITY", entityName);
         // Stays 1 for organization_detail on delete and update, because those branches never look
         // up an entity id for it.
         long entityID = 1;
         long orgRoleID = 0;
         long newUserID = 0;
         long oldUserID = 0;
         if(operation.equals("add")) {
             newUserID = newBean.getJSONObject("user").getLong("id");
             // Support groups keep their role under "group_role" and every other association uses
             // "org_role". The role id ends up in the operation name.
             orgRoleID = newBean.getJSONObject(entityName.equals("support_group")?"group_role":"org_role").getLong("id");
             // -1 marks an association with no target entity value. The check below rejects -1
             // unless the entity is site.
             entityID = !newBean.isNull(entityName) ? newBean.getJSONObject(entityName).getLong("id"):-1;
         }else if(operation.equals("delete")) {
             oldUserID = oldBean.getJSONObject("user").getLong("id");
             orgRoleID = oldBean.getJSONObject(entityName.equals("support_group")?"group_role":"org_role").getLong("id");
             if(!entityName.equals("organization_detail")){
                 entityID = !oldBean.isNull(entityName) ? oldBean.getJSONObject(entityName).getLong("id") : -1;
             }
         }else {
            newUserID = newBean.getJSONObject("user").getLong("id");
            oldUserID = oldBean.getJSONObject("user").getLong("id");
            // An update whose user did not change writes no history, even if other fields did.
            if(oldUserID == newUserID) {
                return new ArrayList<>();
            }
            orgRoleID = newBean.getJSONObject(entityName.equals("support_group")?"group_role":"org_role").getLong("id");
             if(!entityName.equals("organization_detail")){
                  entityID = !newBean.isNull(entityName) ? newBean.getJSONObject(entityName).getLong("id") : -1;
             }
         }
         // Only site may be recorded without a target. For example, adding a department
         // association with no department throws here, while a site association is stored with
         // ENTITYID -1.
         if (!(entityID!=-1 || entityName.equals("site"))) {
             throw new Exception("Invalid entityId");
         }
         // For example, adding to role 5 on site_role_association gives
         // "site_role_association_add_5".
         String operationName = entity.getName()+ "_" + operation + "_" + orgRoleID;
         historyDiffRow.set("COLUMNNAME", "user");
         // Zero means "no user on this side". An add stores a null previous value, and a delete
         // stores a null current value.
         historyDiffRow.set("PREV_VALUE", oldUserID != 0 ? oldUserID : null);
         historyDiffRow.set("CURRENT_VALUE", newUserID != 0 ? newUserID : null);
         historyRow.set("OPERATIONTIME", System.currentTimeMillis());
         historyRow.set("ENTITYID", entityID);
         historyRow.set("OPERATION", operationName);
         historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
         newdo.addRow(historyRow);
         // The diff row copies HISTORYID from the history row so the two stay linked. The history
         // row is added to newdo before this read.
         historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
         newdo.addRow(historyDiffRow);
         return new ArrayList<>();
    }

    /**
     * Asset builds are always refused. Support group metainfo and allowed_values need SDAdmin or
     * SDSiteAdmin, and every other case is left to the parent check.
     */
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject ob, APIRequest request) throws Exception  
    {
        if (ServiceDeskUtil.getInstance().isAssetBuild())  
        {
            return false;
        }

        if ("support_group_role_association".equals(entity.getName()) && ("metainfo".equals(request.convenienceOperationName) || "allowed_values".equals(request.convenienceOperationName)) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) 
        {
            return false;
        }

        return super.isAuthorized(authInfo, definedRoles, ob, request);
    }
    
    /**
     * When a DeptRoleToUserMapping row is present, the audit name is built from it. For example,
     * dept 3 named "Finance" and user 42 give "Department : Finance - User Id : 42". Otherwise the
     * parent builds the name.
     */
    protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        if(dataObject.containsTable("DeptRoleToUserMapping")){

            Row row = dataObject.getRow("DeptRoleToUserMapping");
            if (row != null){
                Long deptId = (Long) row.get("DEPTID");
                Long userId = (Long) row.get("USERID");

                String currentValue = "Department : "+ServiceDeskUtil.getInstance().getDepartmentName(deptId)+" - User Id : " + userId.toString();
                return currentValue;
            }
        } 

        return super.getNameFieldValueForEntity(entity, dataObject, historyDiffValues);
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // References to user, technician and orguser keep their raw id. Any other reference is
        // replaced by the record's name when its partial data has a "name" key.
        if (!"user".equals(field.getRefEntityName()) && !"technician".equals(field.getRefEntityName()) && !"orguser".equals(field.getRefEntityName())) {
            JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
            if (partialData.has("name")) {
                value = partialData.get("name");
            }
        }
        return value;
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = super.getSelectQueryForEntityGet(id);

        // Callers without SDAdmin see a support group association only when its queue is on one of
        // their sites and not deleted. Any criteria already on the query are kept with AND. The
        // left join exposes QueueDefinition's SITEID and ISDELETED columns.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && "support_group_role_association".equals(entity.getName())) 
        {
            Criteria crit = query.getCriteria();
            Vector sites = ServiceDeskUtil.getInstance().getSites(APIContext.getLoggedInUserId(), null);

            Join join1 = new Join("QueueRoleToUserMapping", "QueueDefinition", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, Join.LEFT_JOIN);
            query.addJoin(join1);

            Criteria siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites.toArray(), QueryConstants.IN);
            siteCrit = siteCrit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            crit = crit == null ? siteCrit : crit.and(siteCrit);

            query.setCriteria(crit);
        }

        return query;
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest request) throws Exception {
        super.applyScopingRulesForSelectQuery(query, request);

        // Applies the same site filter as single-record get to list queries, here taking the sites
        // of request.userId.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && "support_group_role_association".equals(entity.getName())) 
        {
            Vector sites = ServiceDeskUtil.getInstance().getSites(request.userId, null);
            Criteria crit = query.getCriteria();

            // Join with QueueDefinition to filter by the user's site scope
            Join join1 = new Join("QueueRoleToUserMapping", "QueueDefinition", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, Join.LEFT_JOIN);
            query.addJoin(join1);

            Criteria siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites.toArray(), QueryConstants.IN);
            siteCrit = siteCrit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            crit = crit == null ? siteCrit : crit.and(siteCrit);

            query.setCriteria(crit);
        }
    }

    public APIResult handleOperation(APIRequest request) throws Exception {
        // Only support group associations with a convenience operation are handled here. Any other
        // convenience name falls through to the parent.
        if ("support_group_role_association".equals(request.entity.getName()) && request.convenienceOperationName != null) {

            if (ServiceDeskUtil.getInstance().isAssetBuild())
            {
                // Asset builds reject these operations with error 4002, which matches isAuthorized
                // refusing them.
                throw new SDPAPIException(4002);
            }
            if ("remove_grouproletouser_associations".equals(request.convenienceOperationName))
            {
                return RoleAssociationUtil.getInstance().deleteSupportGroupRoleToUserAssociations(request);
            } 
            else if ("get_unassociated_supportgroups".equals(request.convenienceOperationName))
            {
                return RoleAssociationUtil.getInstance().getUnassociatedSupportGroups(request);
            }
        }

        return super.handleOperation(request);
    }

    protected void handleSortField(ListInfo info, SelectQuery query) throws Exception {
        super.handleSortField(info, query);

        // Grouped SQL queries generally cannot sort by columns outside the GROUP BY. Each sort
        // column is therefore appended to the group-by columns, which assumes the query already
        // has a group-by clause.
        if ("support_group_role_association".equals(entity.getName()) && info.getTotalCount() && info.getGroupByFields() != null) {
            // Add sort columns to groupby clause
            List<Column> groupByColumns = query.getGroupByClause().getGroupByColumns();
            List<SortColumn> sortColumns = query.getSortColumns();

            for (int i=0; i<sortColumns.size(); i++) {
                // The contains check stops a column that is already grouped from being added a
                // second time.
                if (!groupByColumns.contains(sortColumns.get(i).getColumn())) {
                    groupByColumns.add(sortColumns.get(i).getColumn());
                }
            }

            query.setGroupByClause(new GroupByClause(groupByColumns));
            APIRequest apiRequest=APIContext.getAPIRequest();
            // getMetrics reads this query back under the same key to compute the grouped total.
            apiRequest.setTransientValue("for_total_count", query);
        }
    }

    /**
     * For grouped support group lists, the total becomes the number of grouped rows rather than
     * the parent's count. If counting fails, the failure is logged and the parent's total is kept.
     */
    public ListResponse getMetrics(ListInfo info, APIRequest request) {
        ListResponse response = super.getMetrics(info, request);

        if ("support_group_role_association".equals(entity.getName()) && info.getTotalCount() && info.getGroupByFields() != null) {
            Long count = null;
            SelectQuery query = (SelectQuery) request.getTransientValue("for_total_count");
            try {
                Range range = query.getRange();
                // The page range is cleared so that every group is counted. For example, 25 groups
                // viewed 10 per page give 25, not 10.
                query.setRange(null);
                List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(query, false);

                count = Long.valueOf(result.size());
                // Puts the page range back because the same query object serves the page fetch.
                query.setRange(range);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in getting total_count for " + entity.getName() + " entity getlist call.");
            }

            if (count != null) {
                response.setTotalCount(count);
            }
        }

        return response;
    }

    /**
     * Limits the allowed values of a role field to OrgRoles rows whose ASSOCIATEDENTITY matches
     * the association type. For example, org_role on site_role_association gets LIKE "SITE" ANDed
     * with baseCrit.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest request) throws Exception {
        String associatedEntity = null;
        if ("org_role".equals(referringField.getName())) 
        {
            String entityName = entity.getName();
            if ("region_role_association".equals(entityName)) 
            {
                associatedEntity = "REGION";
            } 
            else if ("site_role_association".equals(entityName)) 
            {
                associatedEntity = "SITE";
            } 
            else if ("department_role_association".equals(entityName)) 
            {
                associatedEntity = "DEPARTMENT";
            } 
            else if ("organization_role_association".equals(entityName)) 
            {
                associatedEntity = "ORG";
            }
        } 
        else if ("group_role".equals(referringField.getName()) && "support_group_role_association".equals(entity.getName())) 
        {
            associatedEntity = "GROUP";
        }

        if (associatedEntity != null) {
            return new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), associatedEntity, QueryConstants.LIKE).and(baseCrit);
        }
        return baseCrit;
    }

}
