/*
 * Serves create, read, update, delete and list requests for one entity, driven entirely by that
 * entity's field and table metadata, and gives subclasses many overridable hooks. process picks a
 * path from the request; writes run inside a transaction that is joined when one is already
 * active, while reads do not. Reads turn a DataObject or a list query's raw rows into bean JSON
 * field by field. Writes copy the bean's tracked keys onto DataObject rows, checking reference
 * values against the referenced entity's allowed values. Steps pass state to each other through
 * the APIRequest (authInfo, the input's current bean and id, result), so they depend on the order
 * in which they run.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Transaction;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base handler of every entity: the add, update, get, list and delete pipelines over the
 * entity metadata, and the hooks handlers override. The order of the hooks per operation:
 * ADD authorize, listeners before, convertToDO, write, addHistoryForOperation, sub-requests,
 * parent mapping rows, populateSystemLog, listeners after, answer; UPDATE getEntityDO,
 * convertToJSON (old bean), authorize, listeners before, updateDOForEdit, history, write, ...;
 * GET getEntityDO, convertToJSON, authorize, transform, handleRecentItem; list authorize,
 * getSelectQueryWithoutSelectColumns, addSelectColumnsToSelectQuery, filter/search/global-search
 * criteria, scoping, sort and range, modifyListQuery, converToJSONArray, getMetrics; DELETE
 * getEntityDO, convertToJSON, authorize, listeners before, handleDelete, history, system log,
 * listeners after.
 */
public class DefaultEntityHandler implements APIHandler {

    /**
     * Maps the lower-cased condition names of search_criteria to query comparators; criteriaOf
     * lower-cases the given condition before the lookup, and a name missing here makes it throw
     * 4001.
     */
    private static final Map<String, Integer> CONDITIONS = new HashMap<String, Integer>();

    static {
        // Paired by index with codes below: names[i] maps to codes[i], so both arrays must keep
        // the same order and length.
        String[] names = {"is", "is not", "like", "not like", "in", "not in", "starts with", "ends with", "contains", "not contains"};
        int[] codes = {QueryConstants.EQUAL, QueryConstants.NOT_EQUAL, QueryConstants.LIKE, QueryConstants.NOT_LIKE, QueryConstants.IN, QueryConstants.NOT_IN,
                QueryConstants.STARTS_WITH, QueryConstants.ENDS_WITH, QueryConstants.CONTAINS, QueryConstants.NOT_CONTAINS};
        for (int i = 0; i < names.length; i++) {
            CONDITIONS.put(names[i], codes[i]);
        }
        // Short aliases: "eq" gives the same comparator as "is", and "neq" the same as "is not".
        CONDITIONS.put("eq", QueryConstants.EQUAL);
        CONDITIONS.put("neq", QueryConstants.NOT_EQUAL);
    }

    /**
     * The metadata of the entity this instance serves; every field lookup, role list, table name
     * and query below comes from it.
     */
    protected Entity entity;

    public DefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    // ------------------------------------------------------------------ pipeline

    public APIResult process(APIRequest apiRequest) throws Exception {
        // Named operations (convenienceOperationName) are checked first and bypass the
        // operation-availability and parent checks that apply to plain operations.
        APIResult result;
        if (apiRequest.convenienceOperationName != null) {
            // Authorization is done here only when the entity declares the named operation;
            // otherwise handleOperation does its own checks (for example metainfo uses the get
            // roles, upload the update roles).
            if (entity.hasOperation(apiRequest.convenienceOperationName)) {
                AuthInfo info = new AuthInfo(apiRequest.operation, apiRequest.convenienceOperationName, apiRequest.navigationInfo);
                // With an id, the bean passed to the role check is a temporary object built from
                // that id; without one it is null.
                authorize(info, entity.getRoles(apiRequest.convenienceOperationName), apiRequest.entityId == null ? null : EntityBeanUtil.getTempObject(entity, apiRequest.entityId), apiRequest);
            }
            // An upload stores each file as it goes: the files before a refused one stay added.
            result = "upload".equals(apiRequest.convenienceOperationName) || "images".equals(apiRequest.convenienceOperationName) ? handleOperation(apiRequest) : inTransaction(() -> handleOperation(apiRequest));
        } else if (!apiRequest.requestPolicy.skipAuthorization && !entity.hasOperation(operationName(apiRequest))) {
            // Skip-authorization requests may run operations the entity does not declare; for
            // others the name from operationName must be declared, for example a GET with an id
            // needs "get" and one without needs "get_list".
            throw new SDPAPIException("Operation not available: " + operationName(apiRequest), 4007);
        } else if (apiRequest.entityId != null && !isUnderParent(apiRequest)) {
            // An id under a parent path must belong to that parent (see isUnderParent), so a child
            // of another parent reads as not found.
            throw new SDPAPIException("Invalid entity id " + apiRequest.entityId, 4001, "id");
        } else if (apiRequest.operation == EntityOperation.ADD) {
            // Add, update and delete each run inside inTransaction, so a failure in a listener, a
            // history hook or a sub-request rolls back their writes when this call began the
            // transaction.
            result = inTransaction(() -> add(apiRequest));
        } else if (apiRequest.operation == EntityOperation.UPDATE && apiRequest.isBulkOperation()) {
            // A bulk update runs every id inside one transaction; a failure on any id rolls back
            // the earlier ones as well.
            result = inTransaction(() -> updateEach(apiRequest));
        } else if (apiRequest.operation == EntityOperation.UPDATE) {
            result = inTransaction(() -> update(apiRequest));
        } else if (apiRequest.operation == EntityOperation.DELETE) {
            result = inTransaction(() -> delete(apiRequest));
        } else if (apiRequest.entityId != null) {
            // Single reads and lists run outside a transaction.
            result = getOne(apiRequest);
        } else {
            result = list(apiRequest, null);
        }
        // The result and its response are also kept on the request, where callers further up read
        // them.
        apiRequest.result = result;
        apiRequest.er = result.er;
        return result;
    }

    /**
     * Gives the metadata operation name of a plain request; every operation other than add, update
     * and delete counts as a read, "get" with an id and "get_list" without.
     */
    private static String operationName(APIRequest apiRequest) {
        EntityOperation op = apiRequest.operation;
        return op == EntityOperation.ADD ? "add" : op == EntityOperation.UPDATE ? "update" : op == EntityOperation.DELETE ? "delete"
                : apiRequest.entityId != null ? "get" : "get_list";
    }

    /** True without a parent record, else when the parent's mapping (refField's table) holds the id. */
    private static boolean isUnderParent(APIRequest apiRequest) throws Exception {
        // Without navigation, or without a parent id or reference field, there is no parent to
        // check and any id passes.
        NavigationInfo nav = apiRequest.navigationInfo;
        if (nav == null || nav.getParentId() == null || nav.getRefField() == null) {
            return true;
        }
        // The mapping table is the reference field's own table; the parent entity says which
        // column in it holds the parent's id.
        String table = nav.getRefField().getTableName();
        String parentColumn = nav.getParentEntity().getTableParentColumns().get(table);
        // A table without a parent column fails the check; otherwise a row must exist where the
        // parent column equals the parent id and the reference field's column equals the requested
        // id, e.g. parent 5 and id 12 need a row holding both 5 and 12.
        return parentColumn != null && !DataAccess.get(table, new Criteria(Column.getColumn(table, parentColumn), nav.getParentId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, nav.getRefField().getColumnName()), apiRequest.entityId, QueryConstants.EQUAL))).isEmpty();
    }

    /**
     * Joins the caller's active transaction or starts one; only the call that started it commits
     * or rolls back, so nested calls (sub-requests, each id of a bulk update) never end the outer
     * unit early.
     */
    private <T> T inTransaction(Callable<T> work) throws Exception {
        Transaction transaction = DataAccess.getTransaction();
        // own is true only when no transaction was active, which makes this call responsible for
        // ending it.
        boolean own = transaction.getStatus() != Transaction.STATUS_ACTIVE;
        if (own) {
            transaction.begin();
        }
        try {
            T toReturn = work.call();
            if (own) {
                transaction.commit();
            }
            return toReturn;
        } catch (Exception e) {
            // A rollback happens only here, for a transaction this call began; inside a joined
            // transaction the exception simply travels up to the caller that owns it.
            if (own) {
                transaction.rollback();
            }
            // The original exception is rethrown after the rollback, so callers see the real cause
            // and error code.
            throw e;
        }
    }

    /** A change of the record's images: authorized as an update of the record through its images field. */
    public void authorizeImageChange(APIRequest apiRequest) throws Exception {
        // The navigation points at this entity's own images field with no parent chain, so role
        // logic can tell an image change from other updates.
        NavigationInfo nav = new NavigationInfo(entity, apiRequest.entityId, entity.getFieldByName("images"), (NavigationInfo) null);
        // get throws 4001 for an unknown id before any role is checked, and hands the role check
        // the record as a GET would answer it.
        authorize(new AuthInfo(EntityOperation.UPDATE, apiRequest.convenienceOperationName, nav), entity.getRoles("update"), get(apiRequest.entityId), apiRequest);
    }

    /** Throws 4002 when isAuthorized refuses. */
    protected void authorize(AuthInfo info, JSONArray roles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        // Every pipeline and named operation checks roles through this method, so an override of
        // isAuthorized changes them all in one place.
        if (!isAuthorized(info, roles, bean, apiRequest)) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
    }

    /**
     * Wraps data as a single-record (non-list) response under the given name; delete passes null
     * data.
     */
    private APIResult answer(String name, Object data) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name, false);
        er.setData(data);
        return new APIResult(er);
    }

    private APIResult add(APIRequest apiRequest) throws Exception {
        // The AuthInfo is stored on the request so later hooks, and whatever reads
        // apiRequest.authInfo, see what operation was authorized.
        AuthInfo info = new AuthInfo(EntityOperation.ADD, null, apiRequest.navigationInfo);
        apiRequest.authInfo = info;
        authorize(info, entity.getRoles("add"), null, apiRequest);
        // The input bean is what the before-listeners see; it has no id yet, so the event carries
        // null for it.
        EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
        fire(true, apiRequest, EntityOperation.ADD, null, newBean, null);
        // convertToDO checks mandatory fields and builds the rows; nothing has been written yet.
        DataObject dobj = convertToDO(apiRequest);
        // The first write stores the rows and fills the identifier's generated key, which the next
        // lines read back from the same DataObject.
        DataAccessUtil.getInstance().update(dobj);
        Field idField = EntityFields.getIdentifierField(entity);
        Long id = (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
        // Later hooks and sub-requests read the new id from the input data and from the bean.
        apiRequest.inputData.setCurrentEntityID(id);
        newBean.put("id", id);
        addHistoryForOperation(id, "add", null, dobj, null, apiRequest.navigationInfo, null, newBean);
        NavigationInfo nav = apiRequest.navigationInfo;
        // Added under a parent path: the parent entity's handler adds the mapping rows that link
        // the new record to the parent, and records history on the parent's side.
        if (nav != null && nav.getParentEntity() != null) {
            DefaultEntityHandler parent = (DefaultEntityHandler) nav.getParentEntity().getHandlerInstance();
            parent.addMappingRowsForSubEntity(nav, entity, dobj, id, EntityOperation.ADD);
            parent.propagateHistoryToParent(id, "add", null, dobj, nav, null, newBean, null, null);
        }
        // A second write saves the rows the parent's handler added to the same DataObject.
        DataAccessUtil.getInstance().update(dobj);
        // Sub-requests run only after the record exists, because each one is placed under its id.
        runSubRequests(apiRequest, id);
        populateSystemLog(newBean, EntityOperation.ADD, null);
        // The answer is read back through get, so it shows the stored values after the transformer
        // rather than the raw input.
        EntityBeanObject bean = get(id);
        // After-listeners get the re-read bean and no old bean, so their diff lists every field
        // that has a value.
        fire(false, apiRequest, EntityOperation.ADD, id, bean, null);
        return answer(entity.getName(), bean);
    }

    private APIResult update(APIRequest apiRequest) throws Exception {
        Long id = apiRequest.entityId;
        // The record is loaded first; an unknown id fails with 4001 before any role check.
        DataObject dobj = getEntityDOOrFail(id);
        // The old bean is built before anything changes; authorization, listeners, history and the
        // diff all compare against it.
        EntityBeanObject oldBean = convertToJSON(apiRequest, dobj);
        AuthInfo info = new AuthInfo(EntityOperation.UPDATE, null, apiRequest.navigationInfo);
        // The old bean also travels on authInfo, where updateDOForEdit passes it to applyBean to
        // choose how changed key columns are replaced.
        info.oldBean = oldBean;
        apiRequest.authInfo = info;
        authorize(info, entity.getRoles("update"), oldBean, apiRequest);
        EntityBeanObject given = apiRequest.inputData.getCurrentBeanObject();
        // the rules before the write and the listeners after it see the old record as a GET answered it before the write
        entity.getTransformer().transformEntityJSON(oldBean, null, new HashMap<String, Object>(), apiRequest.navigationInfo);
        // The new bean starts as a copy of the old one with no tracked keys, then gets only the
        // keys the caller sent, e.g. input {subject, priority} marks just those two for writing
        // while the other fields keep their old values.
        EntityBeanObject newBean = (EntityBeanObject) oldBean.clone();
        newBean.getTrackedJSONKeys().clear();
        for (String key : given.getTrackedJSONKeys()) {
            newBean.putTracked(key, given.get(key));
        }
        // Hooks after this point read the merged bean from the input data instead of the raw
        // input.
        apiRequest.inputData.setCurrentBeanObject(newBean);
        apiRequest.inputData.setCurrentEntityID(id);
        // With the default skipFieldDiffValidationForUpdate (true) no mandatory check runs on
        // update; subclasses returning false get the given mandatory fields checked for blank
        // values.
        if (!skipFieldDiffValidationForUpdate()) {
            checkMandatory(newBean, newBean.getTrackedJSONKeys());
        }
        fire(true, apiRequest, EntityOperation.UPDATE, id, newBean, oldBean);
        // A copy of the record as loaded, kept before updateDOForEdit changes the rows, so the
        // history hook can compare old rows with new ones.
        DataObject olddo = (DataObject) dobj.clone();
        updateDOForEdit(apiRequest, dobj);
        // This diff of the old and merged beans is passed to the system log after the write.
        Map<String, FieldDiff> diff = diff(oldBean, newBean);
        // before the write, so rows the history loads from the store still hold their old values;
        // new rows get their keys first, so the history names them and not their placeholders
        DataAccessUtil.getInstance().fillGeneratedValues(dobj);
        addHistoryForOperation(id, "edit", null, dobj, olddo, apiRequest.navigationInfo, oldBean, newBean);
        DataAccessUtil.getInstance().update(dobj);
        // Sub-requests queued by applyBean for add_ref collection items run after the record's own
        // rows are saved.
        runSubRequests(apiRequest, id);
        populateSystemLog(newBean, EntityOperation.UPDATE, diff);
        // As in add, the answer and the after-listeners see the record re-read after the write.
        EntityBeanObject bean = get(id);
        fire(false, apiRequest, EntityOperation.UPDATE, id, bean, oldBean);
        return answer(entity.getName(), bean);
    }

    /** A bulk update: each id in turn, with its element of the input (all or none written). */
    private APIResult updateEach(APIRequest apiRequest) throws Exception {
        JSONArray beans = new JSONArray();
        // Each id reuses the same request: entityId and the current id are switched before update
        // runs.
        for (Long id : apiRequest.inputData.getEntityIDs()) {
            apiRequest.entityId = id;
            apiRequest.inputData.setCurrentEntityID(id);
            // The merged bean that update left for the previous id is dropped before the next id
            // is processed.
            apiRequest.inputData.setCurrentBeanObject(null);
            // Collects each record's answer data; the response lists them under the plural name in
            // id order.
            beans.put(update(apiRequest).er.getData());
        }
        return answer(entity.getPluralName(), beans);
    }

    private APIResult getOne(APIRequest apiRequest) throws Exception {
        DataObject dobj = getEntityDOOrFail(apiRequest.entityId);
        // The bean is built before authorization so the role check can look at the record itself.
        EntityBeanObject bean = convertToJSON(apiRequest, dobj);
        AuthInfo info = new AuthInfo(EntityOperation.GET, null, apiRequest.navigationInfo);
        apiRequest.authInfo = info;
        authorize(info, entity.getRoles("get"), bean, apiRequest);
        // The transformer runs only after authorization succeeds, on the bean that will be
        // answered.
        entity.getTransformer().transformEntityJSON(bean, null, new HashMap<String, Object>(), apiRequest.navigationInfo);
        handleRecentItem(apiRequest, bean);
        APIResult result = answer(entity.getName(), bean);
        // Internal fields are removed from the answer only; get(Long) keeps them for internal
        // callers.
        result.er.removeInternalFields(entity);
        return result;
    }

    private APIResult delete(APIRequest apiRequest) throws Exception {
        Long id = apiRequest.entityId;
        DataObject dobj = getEntityDOOrFail(id);
        // The record as it was is the only bean of this operation; it goes to authorization,
        // listeners, history and the system log.
        EntityBeanObject oldBean = convertToJSON(apiRequest, dobj);
        AuthInfo info = new AuthInfo(EntityOperation.DELETE, null, apiRequest.navigationInfo);
        info.oldBean = oldBean;
        apiRequest.authInfo = info;
        authorize(info, entity.getRoles("delete"), oldBean, apiRequest);
        // handleDelete reads the id from the input data, so it is set before that call.
        apiRequest.inputData.setCurrentEntityID(id);
        // the record is the event's bean, with none before it, as the workflow listener reads a delete
        fire(true, apiRequest, EntityOperation.DELETE, id, oldBean, null);
        handleDelete(dobj, apiRequest, oldBean);
        // An empty DataObject that the history hooks may fill with rows; it is written only when
        // one of them added something.
        DataObject newdo = DataAccessUtil.getInstance().constructDataObject();
        addHistoryForOperation(id, "delete", null, newdo, dobj, apiRequest.navigationInfo, oldBean, null);
        NavigationInfo nav = apiRequest.navigationInfo;
        if (nav != null && nav.getParentEntity() != null) {
            ((DefaultEntityHandler) nav.getParentEntity().getHandlerInstance()).propagateHistoryToParent(id, "delete", null, newdo, nav, null, oldBean, null, null);
        }
        // With the default hooks nothing is added, and the write is skipped.
        if (!newdo.isEmpty()) {
            DataAccessUtil.getInstance().update(newdo);
        }
        populateSystemLog(oldBean, EntityOperation.DELETE, null);
        fire(false, apiRequest, EntityOperation.DELETE, id, oldBean, null);
        // A delete answers with no data.
        return answer(entity.getName(), null);
    }

    /**
     * Runs the entity's listeners in list order, all before the write or all after it, each
     * receiving the same event.
     */
    private void fire(boolean before, APIRequest apiRequest, EntityOperation operation, Long id, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
        List<EntityListener> listeners = entity.getListeners();
        // Without listeners no event is built and no diff is computed.
        if (listeners.isEmpty()) {
            return;
        }
        // The event's diff compares old and new beans; with a null old bean (add, delete) every
        // field holding a value counts as changed.
        EntityEvent event = new EntityEvent(apiRequest, operation, id, newBean, oldBean, diff(oldBean, newBean));
        for (EntityListener listener : listeners) {
            if (before) {
                listener.beforeDBEvent(event);
            } else {
                listener.afterDBEvent(event);
            }
        }
    }

    /** The fields whose values differ between two beans of the entity (a null bean counts as empty). */
    protected Map<String, FieldDiff> diff(EntityBeanObject oldBean, EntityBeanObject newBean) {
        // Insertion order follows the entity's field order, so the map lists changes in metadata
        // order.
        Map<String, FieldDiff> toReturn = new LinkedHashMap<String, FieldDiff>();
        for (Field field : EntityFields.getFields(entity)) {
            Object oldValue = oldBean == null ? null : oldBean.opt(field.getName());
            Object newValue = newBean == null ? null : newBean.opt(field.getName());
            // Values are compared as strings: null and JSON null both give "null" and count as
            // equal, and so do the number 5 and the string "5".
            if (!String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                toReturn.put(field.getName(), new FieldDiff(field.getName(), oldValue, newValue));
            }
        }
        return toReturn;
    }

    private void runSubRequests(APIRequest apiRequest, Long parentId) throws Exception {
        // The queue is copied and emptied before running, so sub-requests are not run twice and
        // the loop never iterates a list that nested work may change.
        List<APIRequest.SubApiRequest> subs = new ArrayList<APIRequest.SubApiRequest>(apiRequest.subRequest);
        apiRequest.subRequest.clear();
        for (APIRequest.SubApiRequest sub : subs) {
            // Each sub-request runs under this record: this entity, the new or updated id, and the
            // collection field as the link.
            sub.navigationInfo = new NavigationInfo(entity, parentId, sub.parentField, apiRequest.navigationInfo);
            sub.execute();
            // The outcome is read from the sub-request's result JSON; any status other than
            // "success" raises the first message of its first message group as 4001, naming the
            // collection field, and the transaction rolls back.
            if (!"success".equals(sub.er.getResultJSON(sub.operation).getJSONObject("response_status").getString("status"))) {
                throw new SDPAPIException(sub.er.getMessages().get(0).getMessages().get(0).getMessage(), 4001, sub.parentField.getName());
            }
        }
    }

    private DataObject getEntityDOOrFail(Long id) throws Exception {
        // The query runs even for a null id; the checks below turn a null id into the same 4001 as
        // a missing record.
        DataObject dobj = getEntityDO(id);
        Field idField = EntityFields.getIdentifierField(entity);
        // A missing identifier table means no row matched, either because the id is unknown or
        // because applyEntityScope excluded it.
        if (id == null || dobj == null || !dobj.containsTable(idField.getTableName())) {
            throw new SDPAPIException("Invalid entity id " + id, 4001, "id");
        }
        return dobj;
    }

    private void checkMandatory(EntityBeanObject bean, java.util.Collection<String> keys) throws SDPAPIException {
        for (Field field : EntityFields.getFields(entity)) {
            // With null keys (add) every mandatory field is checked; otherwise only mandatory
            // fields named in keys are.
            if (field.isMandatory() && (keys == null || keys.contains(field.getName()))) {
                Object value = bean.opt(field.getName());
                // Null, JSON null and text that is empty after trimming all fail, e.g. "   " for a
                // mandatory subject gives 4012 on "subject".
                if (value == null || JSONObject.NULL.equals(value) || value.toString().trim().isEmpty()) {
                    throw new SDPAPIException("Mandatory field " + field.getName() + " is missing", 4012, field.getName());
                }
            }
        }
    }

    // ------------------------------------------------------------------ reading records

    public EntityBeanObject get(APIRequest apiRequest) throws Exception {
        // Reads the record named by the request's entity id, with the same checks as get(Long).
        return get(apiRequest.entityId);
    }

    /** The record with this id as answered by a GET. */
    public EntityBeanObject get(Long id) throws Exception {
        // The request comes from the context and may be null outside a request, in which case the
        // transformer gets no navigation.
        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityBeanObject bean = convertToJSON(apiRequest, getEntityDOOrFail(id));
        // The same transformer step getOne applies, without removing internal fields.
        entity.getTransformer().transformEntityJSON(bean, null, new HashMap<String, Object>(), apiRequest == null ? null : apiRequest.navigationInfo);
        return bean;
    }

    public DataObject getEntityDO(Long id) throws Exception {
        // Every single-record read in this class goes through this query, so entity scope applies
        // to all of them.
        return DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
    }

    /** All tables of the GET operation left-joined through their relations, UDF tables added, the entity scope applied. */
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        List<String> tables = new ArrayList<String>(entity.getAllTablesForGetOperation());
        // Every table is left-joined, so a record missing rows in an optional table is still found
        // with nulls there.
        boolean[] leftJoins = new boolean[tables.size()];
        Arrays.fill(leftJoins, true);
        SelectQuery query = com.adventnet.persistence.QueryConstructor.get(tables, leftJoins,
                new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL));
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            // The tables of user-defined fields are added for each UDF holder field.
            UDFValueHandler.appendTableToQuery(query, holder, true);
        }
        // The scope hook may narrow the query; a record outside the scope then reads as missing
        // and getEntityDOOrFail answers 4001.
        applyEntityScope(query);
        return query;
    }

    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        // Builds the bean one field at a time in metadata order, using the already loaded rows for
        // plain columns and separate queries for collections, groups and references.
        EntityBeanObject bean = entity.getNewBeanObject();
        Field idField = EntityFields.getIdentifierField(entity);
        // The record's id, read once, keys the extra queries for collection and group fields.
        Long id = (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
        for (Field field : EntityFields.getFields(entity)) {
            // Virtual fields have no column to read, except UDF holders, which are filled from
            // their dynamic fields.
            if (field.isVirtual() && !field.isUDFHolder()) {
                continue;
            }
            if (field.isUDFHolder()) {
                JSONObject udf = new JSONObject();
                // A UDF holder becomes a nested object of its dynamic fields' values; with the
                // default getDynamicFields it is an empty object.
                for (Field dynamic : getDynamicFields(field).values()) {
                    udf.put(dynamic.getName(), value(dobj.getFirstValue(dynamic.getTableName(), dynamic.getColumnName())));
                }
                bean.put(field.getName(), udf);
            } else if (field.isCollection()) {
                bean.put(field.getName(), collectionValues(field, id));
            } else if (field.isGroupHolder()) {
                bean.put(field.getName(), groupValue(field, id));
            } else {
                // A field whose table has no rows in the DataObject reads as null.
                Object value = dobj.containsTable(field.getTableName()) ? dobj.getFirstValue(field.getTableName(), field.getColumnName()) : null;
                // Reference fields become the referenced record's partial data; plain values pass
                // through value so nulls stay as explicit keys.
                bean.put(field.getName(), field.getRefEntity() != null ? refValue(field, value) : value(value));
            }
        }
        return bean;
    }

    private static Object value(Object value) {
        // org.json drops a key put with a Java null, so JSON null is used to keep the key present
        // in the bean.
        return value == null ? JSONObject.NULL : value;
    }

    private Object refValue(Field field, Object value) throws Exception {
        if (value == null) {
            return JSONObject.NULL;
        }
        // The referenced entity's own handler builds the id and name object; the stored value must
        // be numeric.
        return ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getPartialData(((Number) value).longValue());
    }

    private JSONArray collectionValues(Field field, Long id) throws Exception {
        JSONArray toReturn = new JSONArray();
        SelectQuery query = getSelectQueryForCollectionField(field, id);
        // Without a parent column for the field's table no query exists and the collection reads
        // as empty.
        if (query == null) {
            return toReturn;
        }
        // Nulls are skipped and repeated values kept once in first-seen order, e.g. column values
        // 3, 3, null, 7 give [3, 7].
        Set<Object> seen = new LinkedHashSet<Object>();
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        for (Iterator<?> it = dobj.getRows(field.getTableName()); it.hasNext();) {
            Object value = ((Row) it.next()).get(field.getColumnName());
            if (value != null && seen.add(value)) {
                // Reference collections hold partial objects of the referenced entity; others hold
                // the raw values.
                toReturn.put(field.getRefEntity() != null ? refValue(field, value) : value);
            }
        }
        return toReturn;
    }

    /**
     * A group stored in a table of its own: the child fields (columns) of the first row that the
     * collection query of the field finds for record id; null without a row.
     */
    private Object groupValue(Field field, Long id) throws Exception {
        SelectQuery query = getSelectQueryForCollectionField(field, id);
        DataObject dobj = query == null ? null : DataAccessUtil.getInstance().get(query);
        if (dobj == null || !dobj.containsTable(field.getTableName())) {
            return JSONObject.NULL;
        }
        Row row = dobj.getFirstRow(field.getTableName());
        JSONObject toReturn = new JSONObject();
        // The child fields come from the field's definition under "fields"; each child is read
        // from the same first row by its column.
        JSONArray children = field.getDefinition().getJSONArray("fields");
        for (int i = 0; i < children.length(); i++) {
            Field child = new Field(entity, children.getJSONObject(i));
            Object value = row.get(child.getColumnName());
            toReturn.put(child.getName(), child.getRefEntity() != null ? refValue(child, value) : value(value));
        }
        return toReturn;
    }

    /** The rows of a collection field of record id: its table where the parent column is id. */
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        // The parent column comes from the entity's table metadata; tables without one cannot be
        // tied to a record.
        String parentColumn = entity.getTableParentColumns().get(field.getTableName());
        if (parentColumn == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
        // All columns of the table are selected, since callers read different columns from the
        // rows.
        query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
        query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), parentColumn), id, QueryConstants.EQUAL));
        return query;
    }

    /** {id, name} of a record (plus what the handler adds), for reference fields. */
    public EntityBeanObject getPartialData(Long id) throws Exception {
        EntityBeanObject bean = entity.getNewBeanObject();
        Field idField = EntityFields.getIdentifierField(entity);
        // The name field is looked up by the metadata's name field name and may be absent.
        Field nameField = entity.getFieldByName(entity.getNameFieldName());
        bean.put("id", id);
        // Without a stored name field the partial object holds only the id.
        if (nameField != null && !nameField.isVirtual()) {
            // The name's table is filtered by the identifier column when it is the identifier
            // table, otherwise by that table's parent column, in both cases against the id.
            DataObject dobj = DataAccessUtil.getInstance().get(nameField.getTableName(), new Criteria(Column.getColumn(nameField.getTableName(),
                    nameField.getTableName().equals(idField.getTableName()) ? idField.getColumnName() : entity.getTableParentColumns().get(nameField.getTableName())), id, QueryConstants.EQUAL));
            bean.put(nameField.getName(), value(dobj.getFirstValue(nameField.getTableName(), nameField.getColumnName())));
        }
        // Marking the bean partial separates it from a full record in later processing.
        bean.setPartialObject(true);
        return bean;
    }

    public JSONArray getPartialData(Long[] ids) throws Exception {
        JSONArray toReturn = new JSONArray();
        // One lookup per id; the array keeps the order of the given ids.
        for (Long id : ids) {
            toReturn.put(getPartialData(id));
        }
        return toReturn;
    }

    // ------------------------------------------------------------------ writing records

    /**
     * Rows for a new record from the current bean: the identifier row (its generated key shared
     * by the other rows), then one row per table with a parent column for the given fields.
     * Mandatory fields must be given. Collection fields with add_ref queue sub-requests.
     */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        // Passing null keys checks every mandatory field, so an add must give all of them.
        checkMandatory(bean, null);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Field idField = EntityFields.getIdentifierField(entity);
        // A fresh identifier row whose key column value stands for the key the write will
        // generate; rows for other tables carry the same value in their parent column.
        Row idRow = new Row(idField.getTableName());
        dobj.addRow(idRow);
        // With no old bean applyBean takes the add path, and because the key value is not yet a
        // Long, reference checks get no record id.
        applyBean(apiRequest, bean, dobj, idRow.get(idField.getColumnName()), null);
        return dobj;
    }

    /** Applies the changed fields of the current bean to the record's DataObject. */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        // The old bean from authInfo, when present, gives reference checks the current value and
        // switches key-column changes to row replacement.
        applyBean(apiRequest, bean, dobj, apiRequest.entityId, apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean);
    }

    private void applyBean(APIRequest apiRequest, EntityBeanObject bean, DataObject dobj, Object id, EntityBeanObject oldBean) throws Exception {
        Map<String, String> parentColumns = entity.getTableParentColumns();
        Field idField = EntityFields.getIdentifierField(entity);
        // Only tracked keys are written, so fields the caller did not send stay as stored.
        for (String key : bean.getTrackedJSONKeys()) {
            Field field = entity.getFieldByName(key);
            // Unknown names, read-only fields and UDF holders are ignored rather than rejected.
            if (field == null || field.isReadOnly() || field.isUDFHolder()) {
                continue;
            }
            // Collection values are never written as columns; queueCollection may turn their new
            // items into add sub-requests.
            if (field.isCollection()) {
                queueCollection(apiRequest, field, bean.opt(key));
                continue;
            }
            if (field.isVirtual()) {
                continue;
            }
            // The record id is passed on only as a Long, which holds for updates but not for the
            // placeholder key of an add.
            Object value = columnValue(field, bean.opt(key), id instanceof Long ? (Long) id : null, oldBean);
            String table = field.getTableName();
            // Each table holds one row per record here: the value goes into the first row found.
            Row row = dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
            if (row == null) {
                // With no row and no parent column for the table there is no way to link a new
                // row, so the value is dropped.
                if (!parentColumns.containsKey(table) || parentColumns.get(table) == null) {
                    continue;
                }
                // A new row is linked to the record through the table's parent column.
                row = new Row(table);
                row.set(parentColumns.get(table), id);
                row.set(field.getColumnName(), value);
                dobj.addRow(row);
            } else if (oldBean != null && row.getPKColumns().contains(field.getColumnName()) && !table.equals(idField.getTableName())) {
                Row replacement = new Row(table);
                for (Object column : row.getColumns()) {
                    replacement.set((String) column, row.get((String) column));
                }
                replacement.set(field.getColumnName(), value);
                dobj.deleteRow(row);
                if (value != null) {
                    dobj.addRow(replacement);
                }
            } else {
                // Any other column is set in place and the row marked as updated.
                row.set(field.getColumnName(), value);
                dobj.updateRow(row);
            }
        }
    }

    private void queueCollection(APIRequest apiRequest, Field field, Object value) {
        // Only add_ref collections of a referenced entity with an array value queue anything.
        if (!field.isAddRefEntityEnabled() || !(value instanceof JSONArray) || field.getRefEntity() == null) {
            return;
        }
        JSONArray items = (JSONArray) value;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Items without an id are treated as new records of the referenced entity; items with
            // an id are not queued here.
            if (item != null && !item.has("id")) {
                // The item is wrapped under the referenced entity's name as that entity's own
                // input, and queued on this field for runSubRequests.
                JSONObject input = new JSONObject().put(field.getRefEntityName(), item);
                apiRequest.addSubRequest(field, new InputData(input, field.getRefEntity(), null), true, false);
            }
        }
    }

    /** The column value of an input value: a reference is checked and becomes the referenced id. */
    private Object columnValue(Field field, Object value, Long id, EntityBeanObject oldBean) throws Exception {
        // Null and JSON null both clear the column.
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        Entity refEntity = field.getRefEntity();
        if (refEntity != null) {
            // A bare value is treated as the referenced id, e.g. 12 becomes {"id": 12}.
            JSONObject refJSON = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value);
            Long current = null;
            // The current reference id comes from the old bean so the allowed-values check can
            // take it into account; optLong gives 0 when the object has no id.
            if (oldBean != null && oldBean.opt(field.getName()) instanceof JSONObject) {
                current = ((JSONObject) oldBean.opt(field.getName())).optLong("id");
            }
            // The referenced entity's handler checks the value against its allowed values and
            // answers the id stored in the column.
            return ((DefaultEntityHandler) refEntity.getHandlerInstance()).checkAllowedValueAndGetID(entity, field, id, refJSON, current);
        }
        // A non-reference field accepts only scalar values; objects and arrays give 4001 on the
        // field.
        if (value instanceof JSONObject || value instanceof JSONArray) {
            throw new SDPAPIException("Invalid value for " + field.getName(), 4001, field.getName());
        }
        return value;
    }

    /** Deletes the record: its identifier row (the schema cascades to dependent rows). */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        // Deletes by the identifier column using the input data's current id, which delete sets
        // before calling this.
        DataAccess.delete(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), apiRequest.inputData.getCurrentEntityID(), QueryConstants.EQUAL));
    }

    /** History of an operation ("add", "edit", "delete"); rows added to newdo are saved. None by default. */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Callers in this class ignore the returned list; only rows added to newdo matter to them.
        return null;
    }

    /** Called on the parent's handler after a child was added or deleted under it. */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    }

    /** Writes a system log entry when getSysLogInfo gives a message. */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        HashMap<String, String> info = getSysLogInfo(resultJSON, operation, fieldDiff);
        // The default getSysLogInfo returns an empty map, so no entry is written unless a subclass
        // sets a message.
        if (info != null && info.get("message") != null) {
            // Operations map to codes 1 (add), 2 (update), 3 (delete) and 4 (anything else).
            int op = operation == EntityOperation.ADD ? 1 : operation == EntityOperation.UPDATE ? 2 : operation == EntityOperation.DELETE ? 3 : 4;
            ServiceDeskUtil.getInstance().populateSystemLog(entity.getName(), info.get("subcategory"), info.get("message"), info.get("details"), 2, op);
        }
    }

    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // An empty map here means no message and therefore no system log entry.
        return new HashMap<String, String>();
    }

    /** Field differences between two DataObjects of the entity (values of the fields' columns). */
    public List<FieldDiff> getFieldDifference(DataObject oldDO, DataObject newDO) throws Exception {
        List<FieldDiff> toReturn = new ArrayList<FieldDiff>();
        for (Field field : EntityFields.getFields(entity)) {
            // Only stored scalar fields are compared; virtual, collection and identifier fields
            // are skipped.
            if (field.isVirtual() || field.isCollection() || field.isIdentifier()) {
                continue;
            }
            Object oldValue = oldDO.getFirstValue(field.getTableName(), field.getColumnName());
            Object newValue = newDO.getFirstValue(field.getTableName(), field.getColumnName());
            // Compared as strings, as in diff, so null and "null" or 5 and "5" count as equal.
            if (!String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                toReturn.add(new FieldDiff(field.getName(), oldValue, newValue));
            }
        }
        return toReturn;
    }

    /** The column of the field's (mapping) table that holds this entity's id, or null. */
    public String getReferringColumnName(Field refField) throws Exception {
        // Only reference fields with a table can have a referring column; others give null.
        if (refField.getRefEntity() == null || refField.getTableName() == null) {
            return null;
        }
        return entity.getTableParentColumns().get(refField.getTableName());
    }

    /** The column of childTable joining it to parentTable (metadata "tables"). */
    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        // Only childTable matters: the column comes from the entity's table metadata, and the
        // other two arguments are not used.
        return entity.getTableParentColumns().get(childTable);
    }

    /** After a sub-entity was added under this entity: the mapping row linking them. */
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity subEntity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        // Mapping rows are added only for ADD; other operations leave the mapping as it is.
        if (ep == EntityOperation.ADD) {
            JSONDOConverter.addMappingRowInMappingTable(navigationInfo, subEntity, entityDO, idValue);
        }
    }

    protected NavigationInfo modifyNavigationInfo(Object unused, NavigationInfo navigationInfo) throws Exception {
        // Hook that returns the navigation as given.
        return navigationInfo;
    }

    protected boolean skipFieldDiffValidationForUpdate() {
        // The default true keeps update from checking mandatory fields.
        return true;
    }

    protected boolean isNewUDFFlow() {
        // Hook that reports false.
        return false;
    }

    /**
     * The text with each ${field} (or ${field.key} inside a reference) of the entity replaced by
     * the record's value as a mail shows it, HTML-encoded when asked; other variables stay.
     */
    public String replaceVariables(Long id, String text, EntityBeanObject bean, boolean encodeHtml) throws Exception {
        // Text without "${" is returned at once, so no record is read.
        if (text == null || !text.contains("${")) {
            return text;
        }
        // A given bean is used as is; otherwise the record is read through get, which fails with
        // 4001 for an unknown id.
        EntityBeanObject record = bean != null ? bean : get(id);
        // Matches ${...} holding word characters and dots, e.g. ${requester.name}.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\$\\{([\\w.]+)\\}").matcher(text);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            // The first path segment must name a field of this entity; later segments walk nested
            // objects.
            String[] path = matcher.group(1).split("\\.");
            Field field = entity.getFieldByName(path[0]);
            String value = matcher.group();
            // A placeholder whose first segment is not a field is put back unchanged.
            if (field != null) {
                Object fieldValue = record.opt(path[0]);
                for (int i = 1; i < path.length; i++) {
                    // Each later segment reads a key of the current object; a value that is not an
                    // object makes the rest null, e.g. ${status.name.x} with a string name gives
                    // null.
                    fieldValue = fieldValue instanceof JSONObject ? ((JSONObject) fieldValue).opt(path[i]) : null;
                }
                value = entity.getTransformer().getTransformedValueForMail(field, fieldValue);
                value = encodeHtml ? com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.encodeHTML(value) : value;
            }
            // quoteReplacement keeps any $ or \ in the value literal instead of being read as
            // group references.
            matcher.appendReplacement(replaced, java.util.regex.Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(replaced).toString();
    }

    /** The validator of a rule's criteria: against the entity of the rule's module (EntityDefinition). */
    public com.calvodex.sdpod.v3api.rulevalidator.RuleValidator getRuleValidatorInstance(Entity ruleEntity, com.calvodex.sdpod.v3api.bean.WFRuleBean ruleBean) throws Exception {
        Object apiName = null;
        if (ruleBean != null && ruleBean.getRuleModule() != null) {
            // The rule module's id is looked up in EntityDefinition, and its API_NAME names the
            // entity the rule works on.
            apiName = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), ruleBean.getRuleModule().get("id"), QueryConstants.EQUAL))
                    .getFirstValue("EntityDefinition", "API_NAME");
        }
        // Without a rule module the validator is given a null entity.
        return new com.calvodex.sdpod.v3api.rulevalidator.RuleValidator(apiName == null ? null : Entity.getByName(apiName.toString()));
    }

    /**
     * Hook run after an upload or images change with a null event; does nothing by default.
     */
    public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception {
    }

    /** The key of image tokens, made at start and known to this server alone. */
    private static final byte[] IMAGE_TOKEN_SECRET = new byte[32];

    static {
        // Filled once at class loading, so tokens made before a restart, or by another process, do
        // not match tokens made now.
        new SecureRandom().nextBytes(IMAGE_TOKEN_SECRET);
    }

    /** Token of an image URL of a record: entity, id and (when asked) the calling user, signed with the server's key (HMAC-SHA256). */
    public String generateImageToken(String entityName, Long entityId, APIRequest apiRequest, boolean appendUserId) {
        // The signed text is "entity:id", or "entity:id:userId" when asked and a request is given,
        // so a user-bound token matches only for that user.
        String text = entityName + ":" + entityId + (appendUserId && apiRequest != null ? ":" + apiRequest.userId : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(IMAGE_TOKEN_SECRET, "HmacSHA256"));
            // The 32-byte HMAC is answered as lowercase hex, 64 characters.
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Signing failures become unchecked, so callers need no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hook run at the end of every single-record GET; does nothing by default.
     */
    public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
    }

    // ------------------------------------------------------------------ authorization

    /** True for skip-authorization requests, without declared roles, or with one of them. */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A null or empty role list means the operation is open to every caller.
        if (apiRequest.requestPolicy.skipAuthorization || definedRoles == null || definedRoles.length() == 0) {
            return true;
        }
        for (int i = 0; i < definedRoles.length(); i++) {
            // Holding any one of the declared roles is enough.
            if (apiRequest.isUserInRole(definedRoles.getString(i))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ lists

    private APIResult list(APIRequest apiRequest, ListInfo listInfo) throws Exception {
        // A null listInfo means a plain list request, which reads list_info from the input and
        // checks the get_list roles; allowedValues passes its own listInfo after its own check.
        if (listInfo == null) {
            listInfo = apiRequest.inputData.getListInfo();
            AuthInfo info = new AuthInfo(EntityOperation.GET, null, apiRequest.navigationInfo);
            apiRequest.authInfo = info;
            authorize(info, entity.getRoles("get_list"), null, apiRequest);
        }
        // The query asks for one record more than row_count so it can tell whether more rows
        // exist.
        SelectQuery query = buildListQuery(apiRequest, listInfo, true);
        JSONArray rows = converToJSONArray(apiRequest, query, listInfo);
        int rowCount = listInfo.getRowCount();
        // E.g. row_count 10 with 11 records back means has_more_rows is true and the extra record
        // is dropped.
        boolean hasMore = rows.length() > rowCount;
        if (hasMore) {
            rows.remove(rows.length() - 1);
        }
        JSONObject info = new JSONObject();
        info.put("start_index", listInfo.getStartIndex());
        // row_count reports how many records are answered, which may be fewer than asked.
        info.put("row_count", rows.length());
        info.put("has_more_rows", hasMore);
        // These list_info keys are echoed back in the answer as given.
        for (String key : new String[] {"sort_field", "sort_order", "search_criteria", "search_fields"}) {
            if (listInfo.getListInfo().has(key)) {
                info.put(key, listInfo.getListInfo().get(key));
            }
        }
        // getMetrics is always called; the total is computed here only when asked for and the
        // metrics do not already hold it.
        ListResponse metrics = getMetrics(listInfo, apiRequest);
        if (listInfo.getTotalCount() && (metrics == null || metrics.getTotalCount() == null)) {
            // The count query has the same criteria but no range, so every matching row comes
            // back.
            SelectQuery countQuery = buildListQuery(apiRequest, listInfo, false);
            Set<Object> ids = new LinkedHashSet<Object>();
            int idIndex = countQuery.getSelectColumns().indexOf(identifierColumn());
            for (Object[] row : RelationalAPI.getInstance().executeQuery(countQuery)) {
                // Joined rows can repeat an id, so distinct ids are counted; without an id column
                // (a grouped list) each distinct whole row counts once.
                ids.add(idIndex < 0 ? Arrays.asList(row) : row[idIndex]);
            }
            metrics = metrics == null ? new ListResponse() : metrics;
            metrics.setTotalCount((long) ids.size());
        }
        if (metrics != null) {
            // Any metrics are added to the list info, whether from getMetrics or the count above.
            metrics.addTo(info);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getPluralName(), true);
        er.setData(rows);
        // Internal fields are removed from every listed record.
        er.removeInternalFields(entity);
        er.setListInfo(info);
        return new APIResult(er);
    }

    private Column identifierColumn() {
        Field idField = EntityFields.getIdentifierField(entity);
        return Column.getColumn(idField.getTableName(), idField.getColumnName());
    }

    private SelectQuery buildListQuery(APIRequest apiRequest, ListInfo listInfo, boolean withRange) throws Exception {
        ListInfo.AllowedValuesInfo allowed = listInfo.getAllowedValuesInfo();
        SelectQuery query;
        Criteria criteria = null;
        // A plain list starts from the entity's list tables; an allowed-values list starts from
        // getSelectQueryForAllowedValues and adds the referring side's criteria and joins.
        if (allowed == null) {
            query = getSelectQueryWithoutSelectColumns();
        } else {
            Entity referring = allowed.getReferringEntity();
            Field field = allowed.getReferringField();
            // For allowed values the navigation's parent id is the id of the referring record.
            Long referringId = apiRequest.navigationInfo.getParentId();
            query = getSelectQueryForAllowedValues(referring, field, referringId, listInfo.getListInfo(), apiRequest);
            // The allowed-values query's select columns are cleared; the columns asked for are
            // added again below.
            query.getSelectColumns().clear();
            ArrayList<Join> joins = new ArrayList<Join>();
            // Both overloads of this hook and of the referring handler's modify hook run, in this
            // order, each getting the criteria so far; joins they add are collected and attached
            // to the query.
            criteria = getBaseCriteriaForAllowedValues(null, referring, field, referringId, (Object) null, (Object) null, joins, apiRequest);
            criteria = getBaseCriteriaForAllowedValues(criteria, referring, field, referringId, (JSONObject) null, new ArrayList<Long>(), apiRequest);
            DefaultEntityHandler referringHandler = (DefaultEntityHandler) referring.getHandlerInstance();
            criteria = referringHandler.modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringId, field, (Object) null, (Object) null, joins, apiRequest);
            criteria = referringHandler.modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringId, field, (JSONObject) null, new ArrayList<Long>(), apiRequest);
            for (Join join : joins) {
                query.addJoin(join);
            }
        }
        addSelectColumnsToSelectQuery(query, listInfo);
        // The identifier is always selected because converToJSONArray groups rows into records by
        // it.
        if (!query.getSelectColumns().contains(identifierColumn())) {
            query.addSelectColumn(identifierColumn());
        }
        // The query's own criteria, the allowed-values criteria, the parent filter, search and
        // global search are ANDed together, skipping any that are null.
        criteria = and(query.getCriteria(), criteria);
        criteria = and(criteria, getFilterCriteria(query, listInfo, apiRequest.navigationInfo));
        criteria = and(criteria, getSearchCriteria(listInfo, query));
        criteria = and(criteria, getGlobalSearchCriteria(listInfo, query));
        query.setCriteria(criteria);
        // Both scope hooks run after the criteria are set, so they can narrow the combined
        // criteria.
        applyScopingRulesForSelectQuery(query, apiRequest);
        applyEntityScope(query);
        // Sorting, and any grouping, is applied before the range so the requested page follows the
        // sort order.
        handleSortField(listInfo, query);
        if (withRange) {
            // Start index as given, and row_count plus one records for the has-more check.
            query.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1));
        }
        return modifyListQuery(listInfo, query, apiRequest);
    }

    private static Criteria and(Criteria criteria, Criteria other) {
        // A null first criteria yields the second as it is.
        return criteria == null ? other : criteria.and(other);
    }

    /** The list tables of the entity joined through their relations, nothing selected yet. */
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(new ArrayList<String>(entity.getAllTablesForListView()));
    }

    /**
     * Probes whether the query holds a table or alias; the query throws when it is unknown, which
     * is read as absent.
     */
    private static boolean hasTable(SelectQuery query, String alias) {
        try {
            query.getTableNameForTableAlias(alias);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The fields of fields_required (default: every stored field) whose tables the query holds. */
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        // fields_required names the fields to select; any unknown name fails with 4001 on
        // "fields_required".
        List<String> required = input.getRequiredFields();
        List<Field> fields = new ArrayList<Field>();
        if (required != null && !required.isEmpty()) {
            for (String name : required) {
                Field field = entity.getFieldByName(name);
                if (field == null) {
                    throw new SDPAPIException(4001, "fields_required");
                }
                fields.add(field);
            }
        } else {
            fields.addAll(EntityFields.getFields(entity));
        }
        // The identifier comes first in any case; the contains check below stops it from being
        // selected twice.
        fields.add(0, EntityFields.getIdentifierField(entity));
        for (Field field : fields) {
            // Fields without a single column, or whose table is not part of this query, are left
            // out of the list.
            if (field.isVirtual() || field.isCollection() || field.isUDFHolder() || !hasTable(query, field.getTableName())) {
                continue;
            }
            Column column = Column.getColumn(field.getTableName(), field.getColumnName());
            if (!query.getSelectColumns().contains(column)) {
                query.addSelectColumn(column);
            }
            Entity ref = field.getRefEntity();
            Field refName = ref == null ? null : ref.getFieldByName(ref.getNameFieldName());
            Field refId = ref == null ? null : EntityFields.getIdentifierField(ref);
            // When the referenced entity's name lives in its identifier table, a left join aliased
            // "<field>_<table>" brings in the name, e.g. field owner referring to table T joins T
            // as "owner_T".
            if (refName != null && refName.getTableName() != null && refName.getTableName().equals(refId.getTableName())) {
                String alias = field.getName() + "_" + refId.getTableName();
                // The alias is joined once, even when more than one path asks for it.
                if (!hasTable(query, alias)) {
                    query.addJoin(new Join(field.getTableName(), refId.getTableName(), new String[] {field.getColumnName()},
                            new String[] {refId.getColumnName()}, field.getTableName(), alias, Join.LEFT_JOIN));
                }
                // The name column is selected under the alias, where converToJSONArray and
                // handleSortField look for it.
                query.addSelectColumn(Column.getColumn(alias, refName.getColumnName()));
            }
        }
    }

    /** Rows under a parent (navigation) and list_info.filter_by (none by default). */
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        // There is no parent filter without a parent id and reference field, and none for
        // allowed-values lists, whose criteria come from their own hooks.
        if (navigationInfo == null || navigationInfo.getParentId() == null || navigationInfo.getRefField() == null || input.getAllowedValuesInfo() != null) {
            return null;
        }
        Field refField = navigationInfo.getRefField();
        // The parent entity names the column of the mapping table that holds the parent's id;
        // without one no filter applies.
        String parentColumn = navigationInfo.getParentEntity().getTableParentColumns().get(refField.getTableName());
        if (parentColumn == null) {
            return null;
        }
        SelectQuery mapping = new SelectQueryImpl(Table.getTable(refField.getTableName()));
        mapping.addSelectColumn(Column.getColumn(refField.getTableName(), refField.getColumnName()));
        mapping.setCriteria(new Criteria(Column.getColumn(refField.getTableName(), parentColumn), navigationInfo.getParentId(), QueryConstants.EQUAL));
        // Keeps records whose id is among the mapping table's reference column values for rows of
        // this parent id.
        return new Criteria(identifierColumn(), new DerivedColumn(refField.getColumnName(), mapping), QueryConstants.IN);
    }

    /**
     * search_fields ({field: text}, text fields matched as LIKE with * wildcards through
     * handleOldFormat) and search_criteria ({field, condition, value|values, logical_operator,
     * children} or an array of them).
     */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        JSONObject listInfo = input.getListInfo();
        Criteria toReturn = null;
        JSONObject searchFields = listInfo.optJSONObject("search_fields");
        if (searchFields != null) {
            // Every key must be a field of the entity; unknown keys fail with 4001 on
            // "search_fields".
            for (String key : searchFields.keySet()) {
                Field field = entity.getFieldByName(key);
                if (field == null) {
                    throw new SDPAPIException(4001, "search_fields");
                }
                Object value = searchFields.get(key);
                Criteria criteria;
                // A non-numeric value on a reference field searches the referenced names for
                // records containing the text and keeps records pointing to them.
                if (field.getRefEntity() != null && !(value instanceof Number)) {
                    criteria = getCriteriaForField(field, refNameCriteria(field, value.toString(), QueryConstants.CONTAINS), QueryConstants.IN);
                } else {
                    // Strings are matched with LIKE and other values with equality.
                    criteria = getCriteriaForField(field, value, value instanceof String ? QueryConstants.LIKE : QueryConstants.EQUAL);
                    if (criteria != null && criteria.getColumn() != null && !field.isVirtual()) {
                        // Column criteria on stored fields pass through handleOldFormat, which
                        // returns them unchanged by default.
                        criteria = handleOldFormat(criteria);
                    }
                }
                toReturn = and(toReturn, criteria);
            }
        }
        Object searchCriteria = listInfo.opt("search_criteria");
        if (searchCriteria instanceof JSONObject) {
            toReturn = and(toReturn, criteriaOf((JSONObject) searchCriteria));
        } else if (searchCriteria instanceof JSONArray) {
            JSONArray array = (JSONArray) searchCriteria;
            Criteria all = null;
            for (int i = 0; i < array.length(); i++) {
                Criteria one = criteriaOf(array.getJSONObject(i));
                // Elements are combined left to right by each element's own logical_operator (and
                // when absent), without precedence: [A, B(or), C] gives (A or B) and C.
                all = all == null ? one : "or".equalsIgnoreCase(array.getJSONObject(i).optString("logical_operator")) ? all.or(one) : all.and(one);
            }
            toReturn = and(toReturn, all);
        }
        return toReturn;
    }

    private Criteria refNameCriteria(Field field, Object value, int comparator) {
        Entity ref = field.getRefEntity();
        Field refName = ref.getFieldByName(ref.getNameFieldName());
        return new Criteria(Column.getColumn(refName.getTableName(), refName.getColumnName()), value, comparator, false);
    }

    private Criteria criteriaOf(JSONObject json) throws Exception {
        String fieldName = json.optString("field");
        String subField = null;
        // A dotted name splits at the first dot: "requester.name" searches field requester by its
        // referenced field name.
        if (fieldName.contains(".")) {
            subField = fieldName.substring(fieldName.indexOf('.') + 1);
            fieldName = fieldName.substring(0, fieldName.indexOf('.'));
        }
        Field field = entity.getFieldByName(fieldName);
        // The condition defaults to "is"; the name is lower-cased before the CONDITIONS lookup.
        Integer comparator = CONDITIONS.get(json.optString("condition", "is").toLowerCase());
        // An unknown field, an unknown condition, or a dotted name on a non-reference field fails
        // with 4001 on "search_criteria".
        if (field == null || comparator == null || (subField != null && field.getRefEntity() == null)) {
            throw new SDPAPIException(4001, "search_criteria");
        }
        // "values" gives an array (objects reduced to their id), otherwise the single "value" is
        // used.
        Object value = json.has("values") ? toArray(json.getJSONArray("values")) : json.opt("value");
        if (value instanceof Object[]) {
            // With an array, is/eq/in become IN and is not/neq/not in become NOT IN; other
            // conditions stay as given.
            comparator = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN ? QueryConstants.NOT_IN : comparator == QueryConstants.EQUAL || comparator == QueryConstants.IN ? QueryConstants.IN : comparator;
        }
        Criteria criteria;
        // A sub-field other than id filters the referenced entity's column and becomes an IN
        // sub-select of the referenced ids.
        if (subField != null && !"id".equals(subField)) {
            Field refField = field.getRefEntity().getFieldByName(subField);
            if (refField == null || refField.isVirtual()) {
                throw new SDPAPIException(4001, "search_criteria");
            }
            criteria = getCriteriaForField(field, new Criteria(Column.getColumn(refField.getTableName(), refField.getColumnName()), value, comparator, false), QueryConstants.IN);
        } else {
            // An object value is reduced to its id, so {"id": 4} and 4 search alike.
            criteria = getCriteriaForField(field, value instanceof JSONObject ? ((JSONObject) value).opt("id") : value, comparator);
        }
        JSONArray children = json.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            Criteria one = criteriaOf(child);
            // Children combine onto this element's criteria in order, each by its own
            // logical_operator.
            criteria = "or".equalsIgnoreCase(child.optString("logical_operator")) ? criteria.or(one) : criteria.and(one);
        }
        return criteria;
    }

    private static Object[] toArray(JSONArray array) {
        Object[] values = new Object[array.length()];
        for (int i = 0; i < values.length; i++) {
            Object value = array.get(i);
            // Objects give their id and JSON null gives a Java null; other values pass unchanged.
            values[i] = value instanceof JSONObject ? ((JSONObject) value).opt("id") : JSONObject.NULL.equals(value) ? null : value;
        }
        return values;
    }

    /**
     * Criteria on a field's column. A Criteria value (on the referenced entity) becomes an IN
     * sub-select of the referenced ids.
     */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        if (field.isVirtual()) {
            // Virtual fields have no column to compare and fail with 4001 on the field.
            throw new SDPAPIException(4001, field.getName());
        }
        Column column = Column.getColumn(field.getTableName(), field.getColumnName());
        if (val instanceof Criteria && field.getRefEntity() != null) {
            Field refId = EntityFields.getIdentifierField(field.getRefEntity());
            SelectQuery sub = new SelectQueryImpl(Table.getTable(refId.getTableName()));
            sub.addSelectColumn(Column.getColumn(refId.getTableName(), refId.getColumnName()));
            sub.setCriteria((Criteria) val);
            // The comparator is narrowed to IN or NOT IN against the sub-select of referenced ids
            // matching the given criteria.
            return new Criteria(column, new DerivedColumn(refId.getColumnName(), sub), comparator == QueryConstants.NOT_IN ? QueryConstants.NOT_IN : QueryConstants.IN);
        }
        // JSON null is compared as a Java null.
        if (JSONObject.NULL.equals(val)) {
            val = null;
        }
        return new Criteria(column, val, comparator, false);
    }

    /** Criteria for list_info.gsearch: the name field contains the text. */
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        String text = input.getListInfo().optString("gsearch", null);
        Field nameField = entity.getFieldByName(entity.getNameFieldName());
        // Without gsearch, or without a stored name field, no global search applies.
        if (text == null || nameField == null || nameField.isVirtual()) {
            return null;
        }
        return new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), text, QueryConstants.CONTAINS, false);
    }

    /** Scoping by the caller's permissions (none by default). */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    /** Scope of the entity applied to every list and record read (none by default). */
    public void applyEntityScope(SelectQuery query) {
    }

    /**
     * sort_field / sort_order (asc, desc) of list_info, then the identifier ascending. With
     * group_by (field names) the list answers one row per group: only the grouped fields' columns
     * (and their reference names) are selected and grouped, the sort field among them, and the
     * identifier is not sorted on.
     */
    protected void handleSortField(ListInfo info, SelectQuery query) throws Exception {
        JSONArray groupBy = info.getGroupByFields();
        String sortField = info.getListInfo().optString("sort_field", null);
        // With grouping, a sort field not among the group fields is added to them so its column is
        // selected and grouped.
        if (groupBy != null && sortField != null && !groupBy.toList().contains(sortField)) {
            groupBy = new JSONArray(groupBy.toList()).put(sortField);
        }
        List<Column> groupColumns = new ArrayList<Column>();
        for (int i = 0; groupBy != null && i < groupBy.length(); i++) {
            Field field = entity.getFieldByName(groupBy.optString(i));
            // Group fields must be stored, non-collection fields; any other gives 4001 on
            // "group_by".
            if (field == null || field.isVirtual() || field.isCollection()) {
                throw new SDPAPIException(4001, "group_by");
            }
            groupColumns.add(Column.getColumn(field.getTableName(), field.getColumnName()));
            Entity ref = field.getRefEntity();
            String alias = ref == null ? null : field.getName() + "_" + EntityFields.getIdentifierField(ref).getTableName();
            // A reference group field also groups by its referenced name when that alias was
            // joined.
            if (alias != null && hasTable(query, alias)) {
                groupColumns.add(Column.getColumn(alias, ref.getFieldByName(ref.getNameFieldName()).getColumnName()));
            }
        }
        if (groupBy != null) {
            // A grouped list selects only the group columns, replacing what
            // addSelectColumnsToSelectQuery added.
            query.getSelectColumns().clear();
            for (Column column : groupColumns) {
                query.addSelectColumn(column);
            }
            query.setGroupByClause(new GroupByClause(groupColumns));
        }
        // Any sort_order other than "desc" sorts ascending.
        boolean ascending = !"desc".equalsIgnoreCase(info.getListInfo().optString("sort_order"));
        if (sortField != null) {
            Field field = entity.getFieldByName(sortField);
            // Sort fields must be stored, non-collection fields, or 4001 on "sort_field".
            if (field == null || field.isVirtual() || field.isCollection()) {
                throw new SDPAPIException(4001, "sort_field");
            }
            String alias = field.getRefEntity() == null ? null : field.getName() + "_" + EntityFields.getIdentifierField(field.getRefEntity()).getTableName();
            // A reference field sorts by the referenced name when its alias is joined, otherwise
            // by the stored id.
            if (alias != null && hasTable(query, alias)) {
                Entity ref = field.getRefEntity();
                query.addSortColumn(new SortColumn(Column.getColumn(alias, ref.getFieldByName(ref.getNameFieldName()).getColumnName()), ascending));
            } else {
                query.addSortColumn(new SortColumn(Column.getColumn(field.getTableName(), field.getColumnName()), ascending));
            }
        }
        // Without grouping the identifier breaks ties, so records with equal sort values keep the
        // same order from page to page.
        if (groupBy == null) {
            query.addSortColumn(new SortColumn(identifierColumn(), true));
        }
    }

    /** The last change to the list query before it runs (none by default). */
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
        // The returned query is the one that runs, so a hook may replace it entirely.
        return origQuery;
    }

    /**
     * Runs the list query: one bean per record (rows of the same id merged; a grouped query's rows
     * are each one), each transformed. The query's range counts records, not joined rows.
     */
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        Range range = query.getRange();
        // The range is taken off so every joined row comes back and records are counted here; it
        // is put back after the query runs.
        query.setRange(null);
        // Range start indexes are 1-based: start 21 with count 11 skips 20 records and keeps up to
        // 11.
        int skip = range == null ? 0 : range.getStartIndex() - 1;
        // A count of 0 or no range means no limit.
        int limit = range == null || range.getNumberOfObjects() == 0 ? Integer.MAX_VALUE : range.getNumberOfObjects();
        List<Column> columns = query.getSelectColumns();
        Map<String, Integer> index = new HashMap<String, Integer>();
        for (int i = 0; i < columns.size(); i++) {
            // Columns are indexed by "ALIAS.COLUMN" in upper case, the same key used for lookups
            // below.
            index.put((columns.get(i).getTableAlias() + "." + columns.get(i).getColumnName()).toUpperCase(), i);
        }
        Field idField = EntityFields.getIdentifierField(entity);
        Integer idIndex = index.get((idField.getTableName() + "." + idField.getColumnName()).toUpperCase());
        Map<Object, EntityBeanObject> beans = new LinkedHashMap<Object, EntityBeanObject>();
        Set<Object> skipped = new LinkedHashSet<Object>();
        List<Object[]> rows = RelationalAPI.getInstance().executeQuery(query);
        query.setRange(range);
        for (Object[] row : rows) {
            // Without an identifier column (a grouped query) the whole row is the key, and list
            // equality makes each distinct row one record.
            Object id = idIndex == null ? Arrays.asList(row) : row[idIndex];
            // Only the first row of each record fills its bean; later joined rows of the same id
            // are ignored.
            if (beans.containsKey(id) || skipped.contains(id)) {
                continue;
            }
            // The first skip distinct records are passed over, before any bean is built.
            if (skipped.size() < skip) {
                skipped.add(id);
                continue;
            }
            // Reading stops once limit records are built.
            if (beans.size() == limit) {
                break;
            }
            EntityBeanObject bean = entity.getNewBeanObject();
            for (Field field : EntityFields.getFields(entity)) {
                // A field is filled only when its column was selected; virtual fields never are.
                Integer at = field.isVirtual() ? null : index.get((field.getTableName() + "." + field.getColumnName()).toUpperCase());
                if (at == null) {
                    continue;
                }
                Entity ref = field.getRefEntity();
                if (ref != null) {
                    if (row[at] == null) {
                        bean.put(field.getName(), JSONObject.NULL);
                        continue;
                    }
                    EntityBeanObject refJSON = ref.getNewBeanObject();
                    refJSON.put("id", row[at]);
                    refJSON.setPartialObject(true);
                    Field refName = ref.getFieldByName(ref.getNameFieldName());
                    // The referenced name is found under the "<field>_<table>" alias that
                    // addSelectColumnsToSelectQuery joined.
                    Integer nameAt = refName == null ? null : index.get((field.getName() + "_" + EntityFields.getIdentifierField(ref).getTableName() + "." + refName.getColumnName()).toUpperCase());
                    if (nameAt != null) {
                        refJSON.put(refName.getName(), value(row[nameAt]));
                    }
                    bean.put(field.getName(), refJSON);
                } else {
                    bean.put(field.getName(), value(row[at]));
                }
            }
            beans.put(id, bean);
        }
        JSONArray toReturn = new JSONArray();
        for (EntityBeanObject bean : beans.values()) {
            // Each record is transformed once it is complete, with the list info so the
            // transformer knows it is a list.
            entity.getTransformer().transformEntityJSON(bean, listInfo, new HashMap<String, Object>(), apiRequest.navigationInfo);
            toReturn.put(bean);
        }
        return toReturn;
    }

    /** Figures of the list beyond has_more_rows (the total count is added when asked). */
    public ListResponse getMetrics(ListInfo info, APIRequest request) {
        // The default returns an empty response, which list adds to the list info.
        return new ListResponse();
    }

    // ------------------------------------------------------------------ operations

    /**
     * Named operations: metainfo, allowed_values (on the entity a field refers to), upload (PUT,
     * multipart files added as attachments of the record), images (PUT, the same for its images field). Others are
     * not available (4007).
     */
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String name = apiRequest.convenienceOperationName;
        if ("metainfo".equals(name)) {
            AuthInfo info = new AuthInfo(EntityOperation.GET, "metainfo", apiRequest.navigationInfo);
            // Metainfo needs the entity's get roles.
            authorize(info, entity.getRoles("get"), null, apiRequest);
            return answer("metainfo", getMetaInfoFor(apiRequest));
        }
        // upload is open to any entity, images only to one with an images field, and both only as
        // an update.
        if (("upload".equals(name) || "images".equals(name) && entity.getFieldByName("images") != null) && apiRequest.operation == EntityOperation.UPDATE) {
            // The record must exist; an unknown id fails with 4001 before any file is handled.
            getEntityDOOrFail(apiRequest.entityId);
            if ("images".equals(name)) {
                authorizeImageChange(apiRequest);
            } else if (!entity.hasOperation(name)) {
                authorize(new AuthInfo(EntityOperation.UPDATE, name, apiRequest.navigationInfo), entity.getRoles("update"), get(apiRequest.entityId), apiRequest);
            }
            // The attachment utility stores the files; mediaPostDBOperation runs afterwards with
            // no event.
            APIResult result = AttachmentAPIUtil.getInstance().handleAttachments(apiRequest, entity);
            mediaPostDBOperation(null, apiRequest.entityId);
            return result;
        }
        // allowed_values is served only under a reference field of a parent path.
        if ("allowed_values".equals(name) && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null) {
            return allowedValues(apiRequest);
        }
        throw new SDPAPIException("Operation not available: " + name, 4007);
    }

    private APIResult allowedValues(APIRequest apiRequest) throws Exception {
        NavigationInfo nav = apiRequest.navigationInfo;
        Entity referring = nav.getParentEntity();
        Field field = nav.getRefField();
        AuthInfo info = new AuthInfo(EntityOperation.GET, "allowed_values", nav);
        // The referring record, when named, is read so the role check can look at it; an unknown
        // id fails with 4001.
        EntityBeanObject parentBean = nav.getParentId() == null ? null : ((DefaultEntityHandler) referring.getHandlerInstance()).get(nav.getParentId());
        // The caller must be allowed to read the referring entity, checked by that entity's
        // handler and roles.
        if (!((DefaultEntityHandler) referring.getHandlerInstance()).isAuthorized(info, referring.getRoles("get"), parentBean, apiRequest)) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        ListInfo listInfo = apiRequest.inputData.getListInfo();
        // Marking the list as allowed values makes buildListQuery use the allowed-values query and
        // hooks.
        listInfo.setAllowedValuesInfo(new ListInfo.AllowedValuesInfo(referring, field));
        // Without fields_required the defaults are used, keeping only names that are fields of
        // this entity.
        if (listInfo.getRequiredFields() == null) {
            List<String> defaults = new ArrayList<String>();
            for (String name : getFieldsForAllowedValues()) {
                if (entity.getFieldByName(name) != null) {
                    defaults.add(name);
                }
            }
            listInfo.setFieldsRequired(defaults);
        }
        return list(apiRequest, listInfo);
    }

    /** id and name by default. */
    protected String[] getFieldsForAllowedValues() {
        // Default columns of an allowed-values list: id and the name field.
        return new String[] {"id", entity.getNameFieldName()};
    }

    /** The query of the allowed values: the list query of this (referenced) entity. */
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        // Only the identifier is selected; checkAllowedValueAndGetID reads it from the result.
        query.addSelectColumn(identifierColumn());
        return query;
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Hook that returns the criteria as given.
        return toReturn;
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Hook that returns the criteria as given; joins added to the list are attached to the
        // query.
        return crit;
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Hook on the referring entity's handler that returns the criteria as given.
        return baseCrit;
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Hook on the referring entity's handler that returns the criteria as given.
        return baseCrit;
    }

    /** Allowed-values criteria for the values of a collection field (this entity's ids in them). */
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Array elements that are objects give their id; others are used as ids directly.
        Object[] ids = toArray(thisEntityData);
        return new Criteria(identifierColumn(), ids, QueryConstants.IN);
    }

    /**
     * Checks a reference value ({id} or {name}) against this entity's allowed values for the
     * referring field and answers its id; 4001 (the field) when it is not allowed.
     */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject value, Long currentValueInDB) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Criteria criteria;
        // A non-null id is parsed from its text, so "12" and 12 both work while "abc" fails with
        // 4001 on the referring field.
        if (value.has("id") && !value.isNull("id")) {
            try {
                criteria = new Criteria(identifierColumn(), Long.valueOf(value.get("id").toString()), QueryConstants.EQUAL);
            } catch (NumberFormatException e) {
                throw new SDPAPIException(4001, referringField.getName());
            }
        } else if (value.has(entity.getNameFieldName())) {
            Field nameField = entity.getFieldByName(entity.getNameFieldName());
            criteria = new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), value.get(nameField.getName()).toString(), QueryConstants.EQUAL, false);
        } else {
            throw new SDPAPIException(4001, referringField.getName());
        }
        SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, value, apiRequest);
        ArrayList<Join> joins = new ArrayList<Join>();
        ArrayList<Long> current = new ArrayList<Long>();
        // The current value, when known, is also passed as a one-element list to the list-based
        // hooks.
        if (currentValueInDB != null) {
            current.add(currentValueInDB);
        }
        // The same four hooks as an allowed-values list run in the same order, so a value is
        // accepted exactly when that list would offer it.
        Criteria base = getBaseCriteriaForAllowedValues(null, referringEntity, referringField, referringEntityId, (Object) value, (Object) currentValueInDB, joins, apiRequest);
        base = getBaseCriteriaForAllowedValues(base, referringEntity, referringField, referringEntityId, value, current, apiRequest);
        DefaultEntityHandler referringHandler = (DefaultEntityHandler) referringEntity.getHandlerInstance();
        base = referringHandler.modifyCriteriaForReferEntityAllowedValues(base, entity, referringEntityId, referringField, (Object) value, (Object) currentValueInDB, joins, apiRequest);
        base = referringHandler.modifyCriteriaForReferEntityAllowedValues(base, entity, referringEntityId, referringField, value, current, apiRequest);
        for (Join join : joins) {
            query.addJoin(join);
        }
        // The allowed-values criteria and the value's own id or name criteria must all hold.
        query.setCriteria(and(and(query.getCriteria(), base), criteria));
        // One matching row is enough to accept the value.
        query.setRange(new Range(1, 1));
        List<Object[]> rows = RelationalAPI.getInstance().executeQuery(query);
        if (rows.isEmpty()) {
            throw new SDPAPIException("Invalid value for " + referringField.getName(), 4001, referringField.getName());
        }
        // The id is read from the identifier's position among the selected columns.
        return ((Number) rows.get(0)[query.getSelectColumns().indexOf(identifierColumn())]).longValue();
    }

    /**
     * {"fields": {name: {name, display_name, type, mandatory, read_only, searchable, sortable,
     * [entity, href], [fields]}}} with the hooks deciding which fields and children appear.
     */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject fields = new JSONObject();
        for (Field field : EntityFields.getFields(entity)) {
            // Fields rejected by includeFieldInMetainfo (internal ones by default) are left out.
            if (!includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
                continue;
            }
            JSONObject meta = fieldMeta(field);
            JSONObject children = new JSONObject();
            Entity ref = field.getRefEntity();
            // A reference field names its entity, points to its allowed_values path, and lists the
            // referenced entity's non-collection fields as children.
            if (ref != null && !field.isUDFHolder()) {
                meta.put("entity", ref.getName());
                meta.put("href", "/api/v3/" + entity.getPluralName() + "/" + field.getName() + "/allowed_values");
                for (Field child : EntityFields.getFields(ref)) {
                    if (!child.isCollection() && includeChildFields(field, child, apiRequest.inputData)) {
                        children.put(child.getName(), fieldMeta(child));
                    }
                }
            }
            // A group field lists the child fields of its definition.
            JSONArray groupFields = field.isGroupHolder() ? field.getDefinition().optJSONArray("fields") : null;
            for (int i = 0; groupFields != null && i < groupFields.length(); i++) {
                Field child = new Field(entity, groupFields.getJSONObject(i));
                if (includeChildFields(field, child, apiRequest.inputData)) {
                    children.put(child.getName(), fieldMeta(child));
                }
            }
            if (field.isUDFHolder()) {
                // A UDF holder lists its dynamic fields; none by default.
                for (Field child : getDynamicFields(field).values()) {
                    children.put(child.getName(), fieldMeta(child));
                }
            }
            if (children.length() > 0) {
                meta.put("fields", children);
            }
            // Custom attributes are added last, so they override any key set above.
            JSONObject custom = getCustomAttributesForField(field, true, apiRequest);
            for (String key : custom.keySet()) {
                meta.put(key, custom.get(key));
            }
            fields.put(field.getName(), meta);
        }
        return new JSONObject().put("fields", fields).put("name", entity.getName()).put("plural_name", entity.getPluralName());
    }

    private static JSONObject fieldMeta(Field field) {
        JSONObject meta = new JSONObject();
        meta.put("name", field.getName());
        meta.put("display_name", field.getDisplayValue());
        meta.put("type", field.getFieldType().name().toLowerCase());
        meta.put("mandatory", field.isMandatory());
        meta.put("read_only", field.isReadOnly());
        // Stored fields are searchable; virtual ones only when their definition says "searchable".
        meta.put("searchable", !field.isVirtual() || field.getDefinition().optBoolean("searchable"));
        // Sortable matches what handleSortField accepts: stored, non-collection fields.
        meta.put("sortable", !field.isVirtual() && !field.isCollection());
        if (field.isCollection()) {
            meta.put("collection", true);
        }
        return meta;
    }

    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // Fields whose definition sets "internal" are left out of metainfo.
        return !field.getDefinition().optBoolean("internal");
    }

    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        // Child fields whose definition sets "internal" are left out.
        return !childfield.getDefinition().optBoolean("internal");
    }

    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
        // No custom attributes by default.
        return new JSONObject();
    }

    /** The user-defined fields of a UDF holder (none by default). */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        // The default empty map leaves UDF holders empty in beans and metainfo.
        return new LinkedHashMap<String, Field>();
    }

    /** Old-style criteria as they come (handlers rewrite them). */
    protected Criteria handleOldFormat(Criteria c) throws Exception {
        // Returns the criteria unchanged.
        return c;
    }
}
