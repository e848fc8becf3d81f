/*
 * Serves two support group role association operations, each answered as an
 * EntityOrRelationshipResponse wrapped in an APIResult. Removal builds an AND of equality filters
 * from the user, group_role and support_group references in the input and selects the matching
 * association ids. The entity handler's scoping rules then narrow that selection. It deletes each
 * id through the entity's own delete API call and stops at the first failure. The listing of
 * unassociated groups selects queues that are not deleted and whose id is absent from the
 * role-to-user mapping table, limited to the caller's sites for anyone without SDAdmin. The class
 * keeps no state but its lazily created singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The support group role association operations: removing a user's (or a group's, or a role's)
 * group role associations, and listing the support groups no group role is associated with.
 */
public class RoleAssociationUtil {

    /**
     * Lazily created singleton, built under getInstance's lock.
     */
    private static RoleAssociationUtil instance;

    public static synchronized RoleAssociationUtil getInstance() {
        if (instance == null) {
            instance = new RoleAssociationUtil();
        }
        return instance;
    }

    /**
     * Deletes, each through the entity's own delete (so each is audited), the associations that
     * match the user, group_role and support_group given under the entity name (at least one; the
     * caller's site scope applies). Answers the ids deleted.
     */
    public APIResult deleteSupportGroupRoleToUserAssociations(APIRequest request) throws Exception {
        // The input parsed under the entity name; each reference field in it is expected as an
        // object carrying "id".
        EntityBeanObject bean = request.inputData.getCurrentBeanObject();
        // Only this id column is selected, and its table is the query's base table.
        Field idField = request.entity.getFieldByName("id");
        Criteria criteria = null;
        // Each reference given with an id adds an equality on that field's mapped table and
        // column, and the filters are ANDed. For example, user 5 and support_group 9 select only
        // the associations of user 5 in group 9. A reference without an id is ignored.
        for (String name : new String[] {"user", "group_role", "support_group"}) {
            JSONObject value = bean.optJSONObject(name);
            if (value != null && value.has("id")) {
                Field field = request.entity.getFieldByName(name);
                Criteria one = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value.getLong("id"), QueryConstants.EQUAL);
                criteria = criteria == null ? one : criteria.and(one);
            }
        }
        // Without any filter the query would run without criteria, so the call is refused with
        // 4012 on "user".
        if (criteria == null) {
            throw new SDPAPIException("Give the user, group_role or support_group of the associations to remove", 4012, "user");
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(idField.getTableName()));
        query.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
        // The handler's scoping rules are added after these criteria, further narrowing the ids to
        // those the request may reach.
        query.setCriteria(criteria);
        ((DefaultEntityHandler) request.entity.getHandlerInstance()).applyScopingRulesForSelectQuery(query, request);
        JSONArray deleted = new JSONArray();
        // Each id is deleted through the entity's delete API as the requesting user, one call per
        // row.
        for (Object[] row : RelationalAPI.getInstance().executeQuery(query)) {
            Long id = ((Number) row[0]).longValue();
            APIRequest delete = SDPAPIUtil.invokeDeleteAPI(request.entity.getName(), id, null, request.userId, true, false, false, null);
            // The first failed delete's result is returned as is; ids deleted before it stay
            // deleted and are not listed.
            if (!SDPAPIUtil.isAPICallSuccessfull(delete)) {
                return delete.result;
            }
            deleted.put(id);
        }
        // The response is named after the convenience operation, with data {"deleted_ids": [...]};
        // the array is empty when nothing matched.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(request.convenienceOperationName);
        er.setData(new JSONObject().put("deleted_ids", deleted));
        return new APIResult(er);
    }

    /**
     * The support groups (queues not deleted, of the caller's sites unless SDAdmin) that no user
     * is associated with in a group role, as {id, name}.
     */
    public APIResult getUnassociatedSupportGroups(APIRequest request) throws Exception {
        // The subquery yields every queue id present in the mapping table. Nulls are filtered out
        // because a NOT IN against a subquery holding a null matches no row in SQL.
        SelectQuery associated = new SelectQueryImpl(Table.getTable("QueueRoleToUserMapping"));
        associated.addSelectColumn(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"));
        associated.setCriteria(new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"), null, QueryConstants.NOT_EQUAL));
        // The outer query reads the id and name of each support group (queue).
        SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        // A group is listed only when it is not deleted and its id is not among the mapped queue
        // ids.
        Criteria criteria = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), new DerivedColumn("QUEUEID", associated), QueryConstants.NOT_IN));
        // The role test goes through ServiceDeskUtil. Without SDAdmin, only groups whose SITEID is
        // among the sites getSites answers for the requesting user are kept.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            criteria = criteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), ServiceDeskUtil.getInstance().getSites(request.userId, null).toArray(), QueryConstants.IN));
        }
        query.setCriteria(criteria);
        // Ascending by queue id, so the list order is stable between calls.
        query.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUEID"), true));
        JSONArray groups = new JSONArray();
        // Each row becomes {id, name}, taken in select-column order.
        for (Object[] row : RelationalAPI.getInstance().executeQuery(query)) {
            groups.put(new JSONObject().put("id", row[0]).put("name", row[1]));
        }
        // The data is the array itself, empty when every group has an associated user.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("support_groups", true);
        er.setData(groups);
        return new APIResult(er);
    }
}
