/*
 * Implements the entity hooks of the user, technician and orguser entities and listens to their
 * writes. Authorization methods decide by role, through the request being served when there is
 * one, and hold requesters to their own record or to the REQUESTER_KEYS fields; query hooks add
 * the technician and active-user criteria. The add and update handlers complete a user's rows in
 * the DataObject being written (SDUser, login domain and uniqueness, contact rows, PortalUsers,
 * PortalTechnicians), and deleteUser removes contact rows before the user. One-user operations
 * resolve the user through userOf or portalUserId, which throw 4001 for an unknown id, and several
 * record a history entry against the user id. After each add, update or delete, the listener hands
 * the record to UserUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user, technician and orguser entities: the rows of a user (AaaUser, SDUser, AaaLogin,
 * AaaContactInfo through AaaUserContactInfo, UserDepartment, PortalUsers, PortalTechnicians for
 * technicians), who may do what, the fields a requester sees, and the user history. As the
 * entities' listener it runs the user lifecycle steps of UserUtil after each write.
 */
public class UserAPIUtil implements EntityListener {

    /**
     * These are the fields a requester sees of other users and the only keys a user without
     * SDAdmin or CreateRequester may change on their own record. getAllowedAPIKeys copies them
     * into a new set, so a caller changing that set leaves this list as it is.
     */
    private static final List<String> REQUESTER_KEYS = Arrays.asList("id", "name", "email_id", "department", "employee_id",
            "profile_pic", "first_name", "last_name", "phone", "mobile", "jobtitle", "is_technician");
    /**
     * Lazily created singleton, built under getInstance's lock; no per-request data is kept on it.
     */
    private static UserAPIUtil util = null;

    public static synchronized UserAPIUtil getInstance() {
        if (util == null) {
            util = new UserAPIUtil();
        }
        return util;
    }

    private static ServiceDeskUtil sd() {
        return ServiceDeskUtil.getInstance();
    }

    /**
     * Decided by the user type ServiceDeskUtil reports for the current user, not by the
     * APIRequest.
     */
    private static boolean isRequester() {
        return "Requester".equals(sd().getUserType());
    }

    // ------------------------------------------------------------------ authorization

    public boolean isAuthorizedForAdd(AuthInfo info) {
        // Either role is enough to add users.
        return role("SDAdmin") || role("CreateRequester");
    }

    /** Requesters may see only themselves; technicians see every user. */
    public boolean isAuthorizedForGet(EntityBeanObject bean, Entity entity, String operationName) throws Exception {
        // Non-requesters and calls without a bean pass. A requester passes only for the record
        // whose id is the signed-in user's; otherwise the call fails with 4002 instead of
        // returning false.
        if (!isRequester() || bean == null) {
            return true;
        }
        if (!bean.getId().equals(APIContext.getLoggedInUserId())) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        return true;
    }

    /** Administrators and requester creators edit any user, others only the requester keys of themselves. */
    public boolean isAuthorizedForUpdate(EntityBeanObject bean, Long userId, AuthInfo info, APIRequest apiRequest) {
        // The third branch lets users edit themselves when there is no input, or when every
        // tracked input key is a requester key. For example, {"phone", "mobile"} passes, while any
        // key outside REQUESTER_KEYS, such as "login_name", fails.
        return role("SDAdmin") || role("CreateRequester") || (bean != null && bean.getId().equals(userId)
                && (apiRequest.inputData == null || REQUESTER_KEYS.containsAll(apiRequest.inputData.getCurrentBeanObject().getTrackedJSONKeys())));
    }

    /** The role as the API request being served sees it (ServiceDeskUtil's when none is). */
    private static boolean role(String name) {
        // Inside a request, the request's own role check decides; outside one, the roles
        // ServiceDeskUtil holds for the session decide.
        APIRequest request = APIContext.getAPIRequest();
        return request == null ? sd().isUserContainsRole(name) : request.isUserInRole(name);
    }

    /** Nobody deletes the user they are signed in as. */
    public boolean isAuthorizedForDelete(AuthInfo info, Long id, Entity entity) throws Exception {
        // Only the id is compared with the signed-in user; a match fails with 4002 and a message,
        // and any other id passes.
        if (id.equals(APIContext.getLoggedInUserId())) {
            throw new SDPAPIException("A user cannot delete themselves", 4002);
        }
        return true;
    }

    /** Allowed values of a user field: requesters only for their own record or a new one. */
    public boolean validateAllowedValueCall(EntityBeanObject bean, Long userId, AuthInfo info, String entityName) {
        // A null bean stands for a new record, so requesters may read allowed values for it as
        // well as for their own record.
        return !isRequester() || bean == null || bean.getId().equals(userId);
    }

    /** Attachments of a user are changed by the user or by those who may edit users. */
    public void validateRoleForAttachment(EntityBeanObject bean, APIRequest apiRequest, Long userId, AuthInfo info, String entityName) throws Exception {
        // Attachment changes follow the update rule, so users without an editing role may change
        // only their own attachments, and only while their input keys are all requester keys.
        if (!isAuthorizedForUpdate(bean, userId, info, apiRequest)) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
    }

    /** Requesters see only the requester keys of users other than themselves. */
    public Boolean applyRestrictionFieldProcess(APIRequest apiRequest, boolean forSelf) {
        // True means the restriction applies, which is the case only for a requester viewing
        // someone other than themselves.
        return isRequester() && !forSelf;
    }

    public Set<String> getAllowedAPIKeys() {
        return new LinkedHashSet<String>(REQUESTER_KEYS);
    }

    /** True when the field (or the reference before its ".") is allowed. */
    public Boolean isFieldNameExistInAllowedAPIKeys(Set<String> allowedKeys, String fieldName) {
        // A dotted name is checked by its reference part: "department.name" is allowed when
        // "department" is.
        return allowedKeys.contains(fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName);
    }

    public boolean isFieldAllowedBasedOnRestriction(String fieldName) {
        // Non-requesters may use any field; requesters only the fields in REQUESTER_KEYS.
        return !isRequester() || REQUESTER_KEYS.contains(fieldName);
    }

    public void removeRestrictedFieldsFromResponse(JSONObject json, boolean forSelf, Set<String> allowedKeys, APIRequest apiRequest) {
        // The loop runs over a copy of the keys, because removing keys from json while iterating
        // its own key set would break the iteration. Every key not in allowedKeys is removed.
        for (String key : new ArrayList<String>(json.keySet())) {
            if (!allowedKeys.contains(key)) {
                json.remove(key);
            }
        }
    }

    // ------------------------------------------------------------------ queries

    /** Technicians are the users with a PortalTechnicians row. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, Entity entity, APIRequest apiRequest) {
        // The technician entity lists only users joined to a PortalTechnicians row. The condition
        // is ANDed onto any criteria the query already has.
        if ("technician".equals(entity.getName())) {
            Criteria technicians = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL);
            query.setCriteria(query.getCriteria() == null ? technicians : query.getCriteria().and(technicians));
        }
    }

    public Criteria modifyGetQuery(Criteria criteria, SelectQuery query, List<String> tables, Entity entity, EntityOperation operation) {
        if ("technician".equals(entity.getName())) {
            // The same technician condition applies to single-record reads. Here the incoming
            // criteria must not be null, since and() is called on it directly.
            return criteria.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL));
        }
        return criteria;
    }

    /** Allowed values among users: active users only. */
    public Criteria getBaseCriteriaForAllowedValues(Criteria criteria, Entity referringEntity, Field referringField, ArrayList<Join> joins, Object data, APIRequest apiRequest, Entity entity) {
        // Only ACTIVE users are offered as allowed values. The trailing false is the criteria's
        // case-sensitivity flag.
        Criteria active = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false);
        return criteria == null ? active : criteria.and(active);
    }

    public Criteria getCriteriaForAssociatedUsers() {
        // This active-user condition is reused by getCriteriaForUserSuggestion and
        // acknowledgeUser.
        return new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false);
    }

    public Criteria getCriteriaForUserSuggestion() {
        // Suggestions are active users other than the signed-in user.
        return getCriteriaForAssociatedUsers().and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), APIContext.getLoggedInUserId(), QueryConstants.NOT_EQUAL));
    }

    public Criteria getCriteriaForUserSiteFilter(int comparator) throws SDPAPIException {
        // This criteria builder and the next two reject their filter outright with 4001 naming the
        // field. Filtering these entities on associated_sites, secondary_emailids or
        // associated_roles is therefore an error.
        throw new SDPAPIException(4001, "associated_sites");
    }

    public Criteria getCriteriaForSecondaryEmailIDs(Object value, int comparator, Entity entity) throws SDPAPIException {
        throw new SDPAPIException(4001, "secondary_emailids");
    }

    public Criteria getCriteriaForAssociatedRoles(Object value, int comparator, Field field) throws SDPAPIException {
        throw new SDPAPIException(4001, "associated_roles");
    }

    /** Collects the columns of every leaf of a criteria tree. */
    public void getCriteriaList(Criteria criteria, ArrayList<Column> columns) {
        if (criteria == null) {
            return;
        }
        // A leaf criteria has no operator and names one column; a composite has left and right
        // subtrees. Columns are appended left to right, and a column used twice appears twice.
        if (criteria.getOperator() == null) {
            columns.add(criteria.getColumn());
        } else {
            getCriteriaList(criteria.getLeftCriteria(), columns);
            getCriteriaList(criteria.getRightCriteria(), columns);
        }
    }

    /** Directory entities (group "esm_directory") are read outside the help desk. */
    public boolean isEsmDirectory(String entityName) {
        Entity entity = Entity.getByName(entityName);
        // An unknown entity name answers false.
        return entity != null && "esm_directory".equals(entity.getGroup());
    }

    public boolean isResignedStatusListView(ListInfo listInfo) {
        JSONObject filter = listInfo == null ? null : listInfo.getListInfo().optJSONObject("filter_by");
        // True only for a filter_by whose name is "resigned" in any letter case; a null listInfo
        // or a missing filter_by answers false.
        return filter != null && "resigned".equalsIgnoreCase(filter.optString("name"));
    }

    /**
     * Tables that asset builds lack. They are matched by table name in removeTablesForAEbuild and
     * by table alias in removeColumnsForAEBuild.
     */
    private static final List<String> NON_AE_TABLES = Arrays.asList("SDOrganization", "MediaDetails", "SDUserProfile");

    /** Asset builds have no organizations or profile media. */
    public void removeTablesForAEbuild(List tables) {
        tables.removeAll(NON_AE_TABLES);
    }

    public void removeColumnsForAEBuild(SelectQuery query) {
        // Columns are dropped by table alias, so a column selected under an alias other than these
        // table names stays.
        query.getSelectColumns().removeIf(column -> NON_AE_TABLES.contains(column.getTableAlias()));
    }

    /** CI attribute groups (ci_*) are not columns of the user list. */
    public List<String> removeCIAttFromFieldsRequired(List<String> fields) {
        // Works on a copy, leaving the caller's list unchanged. Any name starting with "ci_" goes,
        // for example both "ci_server_fields" and "ci_server_fields.udf_ram".
        List<String> toReturn = new ArrayList<String>(fields);
        toReturn.removeIf(name -> name.startsWith("ci_"));
        return toReturn;
    }

    // ------------------------------------------------------------------ records

    /** {id, name, email_id} of a user. */
    public EntityBeanObject getUserPartialData(Long id, String entityName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), id, QueryConstants.EQUAL);
        SelectQuery query = QueryConstructor.get(Arrays.asList("AaaUser", "AaaUserContactInfo", "AaaContactInfo"), new boolean[] {true, true, true}, criteria);
        DataObject dobj = DataAccess.get(query);
        EntityBeanObject bean = Entity.getByName(entityName).getNewBeanObject();
        bean.put("id", id);
        // The name is the AaaUser first name. A missing first name or e-mail becomes JSON null, so
        // the key is still present.
        bean.put("name", value(dobj.getFirstValue("AaaUser", "FIRST_NAME")));
        bean.put("email_id", value(dobj.getFirstValue("AaaContactInfo", "EMAILID")));
        // Marked partial, so, as with getTempObject, fields beyond these three are read when first
        // asked for.
        bean.setPartialObject(true);
        return bean;
    }

    private static Object value(Object value) {
        // org.json drops a key put with a Java null, so JSONObject.NULL keeps the key present with
        // a null value.
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Completes the rows of a new user: SDUser (first name, status), the login (unique per
     * domain), contact details through AaaUserContactInfo, PortalUsers, and PortalTechnicians for
     * a technician.
     */
    public void userAddHandler(DataObject dobj, APIRequest apiRequest, Entity entity) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        Object userId = dobj.getFirstValue("AaaUser", "USER_ID");
        // The SDUser row already built from the input is reused; only when it is missing is a row
        // keyed by the new AaaUser's USER_ID added.
        Row sdUser = dobj.containsTable("SDUser") ? dobj.getFirstRow("SDUser") : null;
        if (sdUser == null) {
            sdUser = new Row("SDUser");
            sdUser.set("USERID", userId);
            dobj.addRow(sdUser);
        }
        // The input name fills FIRSTNAME only when the input left it empty; then a missing "name"
        // makes getString throw.
        if (sdUser.get("FIRSTNAME") == null) {
            sdUser.set("FIRSTNAME", bean.getString("name"));
        }
        // Every added user starts ACTIVE, whatever the input says.
        sdUser.set("STATUS", "ACTIVE");
        if (dobj.containsTable("AaaLogin")) {
            Row login = dobj.getFirstRow("AaaLogin");
            // The domain is set before the uniqueness check, because logins are unique per name
            // and domain. No id is excluded because the user is new.
            login.set("DOMAINNAME", domainName(dobj));
            checkLoginUnique((String) login.get("NAME"), (String) login.get("DOMAINNAME"), null);
        }
        // Contact rows are added only when an e-mail, phone or mobile was given.
        addContactInfo(dobj, bean, userId);
        Row portalUser = new Row("PortalUsers");
        portalUser.set("USERID", userId);
        // Every user gets a PortalUsers row. A technician also gets a PortalTechnicians row
        // holding that row's ID, the link the technician criteria test.
        dobj.addRow(portalUser);
        if ("technician".equals(entity.getName())) {
            Row technician = new Row("PortalTechnicians");
            technician.set("ID", portalUser.get("ID"));
            dobj.addRow(technician);
        }
    }

    /** Keeps the login's domain and uniqueness, and adds contact rows a user did not have. */
    public void userUpdateHandler(APIRequest apiRequest, DataObject dobj, Entity entity) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        // The login's domain and uniqueness are redone only when a login-related field was given.
        // The check excludes the user's own login, so resaving an unchanged name passes.
        if (dobj.containsTable("AaaLogin") && (bean.isUserGivenField("login_name") || bean.isUserGivenField("domain") || bean.isUserGivenField("ldap_id"))) {
            Row login = dobj.getFirstRow("AaaLogin");
            login.set("DOMAINNAME", domainName(dobj));
            dobj.updateRow(login);
            checkLoginUnique((String) login.get("NAME"), (String) login.get("DOMAINNAME"), apiRequest.entityId);
        }
        // Contact rows are added only when none are loaded for the user; existing contact rows are
        // not changed here.
        if (!dobj.containsTable("AaaContactInfo")) {
            addContactInfo(dobj, bean, apiRequest.entityId);
        }
    }

    /** The login's domain: the user's domain (SDUser.DOMAIN_ID), else the LDAP server's domain, else "-". */
    private static String domainName(DataObject dobj) throws Exception {
        // DOMAIN_ID wins over LDAP_ID. For example, with no domain and LDAP_ID 3 the domain is
        // LDAPAdapter 3's DOMAINNAME; with neither, or with no name found, it is "-".
        Object domainId = dobj.getFirstValue("SDUser", "DOMAIN_ID");
        Object ldapId = dobj.getFirstValue("SDUser", "LDAP_ID");
        Object name = null;
        if (domainId != null) {
            name = DataAccess.get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, QueryConstants.EQUAL)).getFirstValue("DomainInfo", "DOMAINNAME");
        } else if (ldapId != null) {
            name = DataAccess.get("LDAPAdapter", new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapId, QueryConstants.EQUAL)).getFirstValue("LDAPAdapter", "DOMAINNAME");
        }
        return name == null ? "-" : name.toString();
    }

    private static void checkLoginUnique(String name, String domain, Long userId) throws Exception {
        // A login without a name is not checked.
        if (name == null) {
            return;
        }
        // Name and domain must both match, each compared with the case-sensitivity flag set to
        // false.
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, QueryConstants.EQUAL, false));
        // On an update, the user's own login row is excluded so it does not collide with itself.
        if (userId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.NOT_EQUAL));
        }
        // Any other login with this name and domain fails with 4001 on login_name.
        if (DataAccess.get("AaaLogin", criteria).containsTable("AaaLogin")) {
            throw new SDPAPIException("The login name " + name + " is already in use", 4001, "login_name");
        }
    }

    private static void addContactInfo(DataObject dobj, EntityBeanObject bean, Object userId) throws Exception {
        // Pairs of input key and AaaContactInfo column. For example,
        // {"email_id":"a@b","mobile":"123"} gives one row with EMAILID and MOBILE and leaves
        // LANDLINE unset. Only user-given, non-null values count, and each is stored as its string
        // form.
        String[][] fields = {{"email_id", "EMAILID"}, {"phone", "LANDLINE"}, {"mobile", "MOBILE"}};
        Row contact = null;
        for (String[] field : fields) {
            if (bean.isUserGivenField(field[0]) && !bean.isNull(field[0])) {
                if (contact == null) {
                    contact = new Row("AaaContactInfo");
                }
                contact.set(field[1], bean.get(field[0]).toString());
            }
        }
        if (contact != null) {
            dobj.addRow(contact);
            // The link row takes the CONTACTINFO_ID the new contact row holds, so both rows are
            // written together in the same DataObject.
            Row link = new Row("AaaUserContactInfo");
            link.set("USER_ID", userId);
            link.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
            dobj.addRow(link);
        }
    }

    /** Deletes the user's contact rows, then the user (its other rows go by cascade). */
    public void deleteUser(DataObject dobj, APIRequest apiRequest, Entity entity) throws Exception {
        Long userId = apiRequest.entityId;
        List<Object> contacts = new ArrayList<Object>();
        // Contact ids come from the link rows loaded in dobj, so only contacts linked there are
        // deleted.
        for (Iterator<?> it = dobj.getRows("AaaUserContactInfo"); it.hasNext();) {
            contacts.add(((Row) it.next()).get("CONTACTINFO_ID"));
        }
        // The contact delete is skipped when there are no ids, so an empty IN list is never built.
        if (!contacts.isEmpty()) {
            DataAccess.delete(new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contacts.toArray(), QueryConstants.IN));
        }
        // The user row is deleted by the request's entity id, after its contacts.
        DataAccess.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
    }

    /** Adds is_technician; requesters looking at another user see only the requester keys. */
    public void convertTOJSON(EntityBeanObject bean, APIRequest apiRequest, DataObject dobj, Entity entity) throws Exception {
        // The flag is true exactly when the loaded rows include a PortalTechnicians row.
        bean.put("is_technician", dobj.containsTable("PortalTechnicians"));
        // Only a plain GET is trimmed, not a convenience operation. A requester reading another
        // user gets the requester keys, while their own record is answered whole.
        if (apiRequest != null && apiRequest.operation == EntityOperation.GET && apiRequest.convenienceOperationName == null
                && isRequester() && !bean.getId().equals(APIContext.getLoggedInUserId())) {
            removeRestrictedFieldsFromResponse(bean, false, getAllowedAPIKeys(), apiRequest);
        }
    }

    /** Requesters are not told about fields they cannot see. */
    public void getMetaData(APIRequest apiRequest, JSONObject meta, Entity entity) {
        if (isRequester()) {
            // For requesters, the metadata field list is cut to the requester keys.
            removeRestrictedFieldsFromResponse(meta.getJSONObject("fields"), false, getAllowedAPIKeys(), apiRequest);
        }
    }

    // ------------------------------------------------------------------ history

    /** dataFrom (how the change was made) becomes the history's operation mode. */
    public void setOperationMode(AddCIForm form, String dataFrom) {
        // The form's operation mode is set to the dataFrom value unchanged.
        form.setOperationMode(dataFrom);
    }

    public DataObject handleHistoryForAddOperation(AddCIForm form, Object id, String name) throws Exception {
        // Builds the add-history rows through the CMDB history code, with operation "add" and the
        // given name.
        return CMDBUtil.getInstance().handleCIHistoryForCIAdd(form, id, "add", name);
    }

    /** The user's history, newest first: [{id, operation, time, mode, description, changes:[{field, previous, current}]}]. */
    public JSONArray getCIHistoryJSON(APIRequest apiRequest, Entity entity) throws Exception {
        // User history is stored with the user id in CIHistory.CIID, as historyOf writes it. Diff
        // rows are loaded alongside. HISTORYID descending puts the newest first.
        SelectQuery query = QueryConstructor.get(Arrays.asList("CIHistory", "CIHistoryDiff"), new boolean[] {true, true},
                new Criteria(Column.getColumn("CIHistory", "CIID"), apiRequest.entityId, QueryConstants.EQUAL));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("CIHistory", "HISTORYID"), false));
        DataObject dobj = DataAccess.get(query);
        JSONArray toReturn = new JSONArray();
        // OPERATION codes 1, 2 and 3 read as add, edit and delete, and 0 reads as an empty string.
        // Any other code throws. For example, entries made by historyOf carry 2 and read "edit".
        String[] operations = {"", "add", "edit", "delete"};
        for (Iterator<?> it = dobj.getRows("CIHistory"); it.hasNext();) {
            Row row = (Row) it.next();
            JSONObject entry = new JSONObject();
            entry.put("id", row.get("HISTORYID"));
            entry.put("operation", operations[((Number) row.get("OPERATION")).intValue()]);
            entry.put("time", row.get("OPERATIONTIME"));
            entry.put("mode", value(row.get("OPERATIONMODE")));
            // The description is DESCRIPTION, else CURRENT_VALUE, else PREV_VALUE of the history
            // row, else JSON null.
            entry.put("description", value(row.get("DESCRIPTION") != null ? row.get("DESCRIPTION") : row.get("CURRENT_VALUE") != null ? row.get("CURRENT_VALUE") : row.get("PREV_VALUE")));
            JSONArray changes = new JSONArray();
            // Diff rows are matched to their entry in memory from the loaded dobj by HISTORYID; an
            // entry without diffs gets an empty changes array.
            for (Iterator<?> diffs = dobj.getRows("CIHistoryDiff", new Criteria(Column.getColumn("CIHistoryDiff", "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL)); diffs.hasNext();) {
                Row diff = (Row) diffs.next();
                changes.put(new JSONObject().put("field", diff.get("COLUMNNAME")).put("previous", value(diff.get("PREV_VALUE"))).put("current", value(diff.get("CURRENT_VALUE"))));
            }
            entry.put("changes", changes);
            toReturn.put(entry);
        }
        return toReturn;
    }

    // ------------------------------------------------------------------ user operations

    /** Makes a user a technician (a PortalTechnicians row); administrators only. */
    public APIResult changeAsTechnicianHandler(APIRequest apiRequest) throws Exception {
        // portalUserId checks SDAdmin unless the request policy skips authorization, and fails
        // with 4001 when the user has no PortalUsers row.
        Long portalUserId = portalUserId(apiRequest);
        // A user who is already a technician gets no new row and no history entry, yet the answer
        // still reports is_technician true.
        if (!DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), portalUserId, QueryConstants.EQUAL)).containsTable("PortalTechnicians")) {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("PortalTechnicians");
            row.set("ID", portalUserId);
            dobj.addRow(row);
            DataAccess.add(dobj);
            historyOf(apiRequest.entityId, "Changed as technician");
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("change_as_technician", false);
        // The response reports the user id, not the PortalUsers id.
        er.setData(new JSONObject().put("id", apiRequest.entityId).put("is_technician", true));
        return new APIResult(er);
    }

    /** Makes a technician a plain user again; administrators only. */
    public JSONObject changeAsUserHandler(APIRequest apiRequest) throws Exception {
        Long portalUserId = portalUserId(apiRequest);
        // Administrators cannot demote themselves; the comparison is between PortalUsers ids.
        if (portalUserId.equals(portalUserIdOf(APIContext.getLoggedInUserId()))) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        // The PortalTechnicians row is deleted by its ID, the user's PortalUsers id.
        DataAccess.delete(new Criteria(Column.getColumn("PortalTechnicians", "ID"), portalUserId, QueryConstants.EQUAL));
        historyOf(apiRequest.entityId, "Changed as user");
        return new JSONObject().put("id", apiRequest.entityId).put("is_technician", false);
    }

    private Long portalUserId(APIRequest apiRequest) throws Exception {
        // A request policy with skipAuthorization bypasses the SDAdmin check.
        if (!apiRequest.requestPolicy.skipAuthorization && !role("SDAdmin")) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        // A null entity id, or a user without a PortalUsers row, fails with 4001.
        Long id = apiRequest.entityId == null ? null : portalUserIdOf(apiRequest.entityId);
        if (id == null) {
            throw new SDPAPIException("Invalid entity id " + apiRequest.entityId, 4001, "id");
        }
        return id;
    }

    private static Long portalUserIdOf(Long userId) throws Exception {
        // The id of the user's PortalUsers row; portalUserId treats a null answer as an unknown
        // user.
        return (Long) DataAccess.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)).getFirstValue("PortalUsers", "ID");
    }

    private static void historyOf(Long userId, String description) throws Exception {
        ArrayList<String> texts = new ArrayList<String>(Arrays.asList(description));
        // Recorded against the user id, under table name "PortalTechnicians", with operation 2
        // (read as "edit" by getCIHistoryJSON) and no acting user.
        CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, userId, "PortalTechnicians", 2, System.currentTimeMillis(), texts, null);
    }

    private static SDPAPIException notAvailable(String operation) {
        // 4007 is the code for operations this installation does not offer.
        return new SDPAPIException("Operation not available: " + operation, 4007);
    }

    /** The user addressed by the request, 4001 when there is none. */
    private static Long userOf(APIRequest apiRequest) throws Exception {
        // Existence is checked with a read of AaaUser; the entity id is answered unchanged.
        if (apiRequest.entityId == null || !DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), apiRequest.entityId, QueryConstants.EQUAL)).containsTable("AaaUser")) {
            throw new SDPAPIException("Invalid entity id " + apiRequest.entityId, 4001, "id");
        }
        return apiRequest.entityId;
    }

    private static void requireRole(APIRequest apiRequest, String roleName) throws SDPAPIException {
        // As in portalUserId, skipAuthorization bypasses the role check, and a missing role fails
        // with 4002.
        if (!apiRequest.requestPolicy.skipAuthorization && !role(roleName)) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
    }

    /**
     * associated_assets: the assets the user owns (the asset list, with its roles and site
     * scoping, searched on user); software_licenses: the licences of the software installed on
     * them, [{id, software {id, name}, workstation {id, name}}].
     */
    public APIResult fetchUserAssociationDetails(String operation, APIRequest apiRequest) throws Exception {
        Long userId = userOf(apiRequest);
        // Searches the asset list for user equal to this id. Only the first 100 rows are read, so
        // further assets are left out.
        JSONObject listInfo = new JSONObject().put("row_count", 100).put("search_criteria", new JSONObject().put("field", "user").put("condition", "is").put("value", userId));
        // The asset list is called as the requesting user, so its roles and site scoping apply; a
        // failed call's result is returned as is.
        APIRequest assets = SDPAPIUtil.invokeListAPICall("asset", new JSONObject().put("list_info", listInfo), null, null, null, apiRequest.userId, false, false, false, false, null, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(assets)) {
            return assets.result;
        }
        JSONArray rows = assets.er.getResultJSON(EntityOperation.GET).getJSONArray("assets");
        // For associated_assets, the asset rows are the answer as they come.
        JSONArray data = rows;
        if ("software_licenses".equals(operation)) {
            data = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject asset = rows.getJSONObject(i);
                // One entry per installed software with a licence, for each listed asset's id as
                // workstation. For example, 2 assets with 3 licensed programs each give 6 entries.
                for (Object[] row : com.adventnet.servicedesk.software.util.SoftwareUtil.query("SELECT i.LICENSEID, s.SOFTWAREID, s.SOFTWARENAME FROM SoftwareInfo i JOIN SoftwareList s ON s.SOFTWAREID = i.SOFTWAREID"
                        + " WHERE i.WORKSTATIONID = ? AND i.LICENSEID IS NOT NULL", asset.get("id"))) {
                    data.put(new JSONObject().put("id", row[0]).put("software", new JSONObject().put("id", row[1]).put("name", row[2]))
                            .put("workstation", new JSONObject().put("id", asset.get("id")).put("name", asset.get("name"))));
                }
            }
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operation, false);
        er.setData(data);
        return new APIResult(er);
    }

    /**
     * The user's CI moves to the CI type of the input (user.citype.id); a user without a CI gets
     * one. Administrators only.
     */
    public JSONObject modifyCIType(APIRequest apiRequest) throws Exception {
        // The order of checks is role first, then the user's existence, then the CI type.
        requireRole(apiRequest, "SDAdmin");
        Long userId = userOf(apiRequest);
        // The type comes from citype.id of the input bean. A missing or unknown type fails with
        // 4001 on "citype".
        Long typeId = getCITypeID(apiRequest);
        if (typeId == null || !DataAccess.get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), typeId, QueryConstants.EQUAL)).containsTable("CIType")) {
            throw new SDPAPIException(4001, "citype");
        }
        DataObject portal = DataAccess.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL));
        // A PortalUsers row is required here, since its CIID decides between creating a CI and
        // changing one.
        Row portalRow = portal.getFirstRow("PortalUsers");
        Long ciId = (Long) portalRow.get("CIID");
        // Without a CI, a new CI named after the user's first name and given the type is added.
        // PortalUsers is pointed at it, and both are written in one update.
        if (ciId == null) {
            Row ci = new Row("CI");
            ci.set("CINAME", DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstValue("AaaUser", "FIRST_NAME"));
            ci.set("CITYPEID", typeId);
            portal.addRow(ci);
            portalRow.set("CIID", ci.get("CIID"));
            portal.updateRow(portalRow);
            DataAccess.update(portal);
        } else {
            // An existing CI has its type changed by the CMDB type-change code on its loaded CI
            // rows.
            DataAccess.update(CMDBUtil.getInstance().handleCITypeChange(ciId, typeId, DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL))));
        }
        // The history text carries only the new type id.
        historyOf(userId, "CI type changed to " + typeId);
        return new JSONObject().put("id", userId).put("citype", new JSONObject().put("id", typeId)).put("response", "success");
    }

    /** Makes the user the owner of this help desk (GlobalConfig MDH/PortalOwner). Administrators only. */
    public JSONObject associateHelpdeskOwners(APIRequest apiRequest) throws Exception {
        requireRole(apiRequest, "SDAdmin");
        Long userId = userOf(apiRequest);
        // The owner is a single stored value, so the last user associated replaces the one before.
        com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().updateGlobalConfigValue("PortalOwner", "MDH", String.valueOf(userId));
        historyOf(userId, "Associated as help desk owner");
        return new JSONObject().put("id", userId).put("is_owner", true);
    }

    /** Users belong to other help desks' instances only in a multi-help-desk setup. */
    public JSONObject associatePortalUsers(APIRequest apiRequest) throws SDPAPIException {
        // Both instance operations always fail with 4007.
        throw notAvailable("associate_to_instance");
    }

    public APIResult dissociatePortalusers(APIRequest apiRequest) throws SDPAPIException {
        throw notAvailable("dissociate_from_instance");
    }

    /** A technician acknowledges an active user (history "Acknowledged by <name>"). */
    public APIResult acknowledgeUser(APIRequest apiRequest) throws Exception {
        // Requesters are refused unless the policy skips authorization; any other user may
        // acknowledge.
        if (!apiRequest.requestPolicy.skipAuthorization && isRequester()) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        Long userId = userOf(apiRequest);
        // The ACTIVE condition is the one getCriteriaForAssociatedUsers builds; an existing but
        // inactive user fails with 4001.
        if (!DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL).and(getCriteriaForAssociatedUsers())).containsTable("SDUser")) {
            throw new SDPAPIException("Only active users can be acknowledged", 4001, "id");
        }
        // The history text names the acting user, looked up by the request's user id.
        historyOf(userId, "Acknowledged by " + sd().getUserName(apiRequest.userId));
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("acknowledge", false);
        er.setData(new JSONObject().put("id", userId).put("acknowledged", true));
        return new APIResult(er);
    }

    /** The user's profile images (the attachments of its images field) go, rows and files, as a change of the user's images. */
    public APIResult removeProfilePicture(APIRequest apiRequest) throws Exception {
        // The user is resolved before the entity handler authorizes the image change, so an
        // unknown id fails with 4001 first.
        Long userId = userOf(apiRequest);
        ((DefaultEntityHandler) apiRequest.entity.getHandlerInstance()).authorizeImageChange(apiRequest);
        for (Iterator<?> it = DataAccess.get("SDUserProfile", new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, QueryConstants.EQUAL)).getRows("SDUserProfile"); it.hasNext();) {
            // Each SDUserProfile row's attachment is removed through the attachment delete API, as
            // the requesting user.
            SDPAPIUtil.invokeDeleteAPI("attachment", (Long) ((Row) it.next()).get("ATTACHMENTID"), null, apiRequest.userId, true, false, false, null);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("profile_images", false);
        er.setData(new JSONObject().put("id", userId));
        return new APIResult(er);
    }

    /**
     * Password reset of a user (administrators only). Passwords belong to the sign-in service: the
     * user is mailed the sign-in page to set a new one there; without a mail address or a mail
     * server the answer carries that link ("link") for the administrator to hand on.
     */
    public JSONObject resetPassword(APIRequest apiRequest) throws Exception {
        requireRole(apiRequest, "SDAdmin");
        Long userId = userOf(apiRequest);
        // The sign-in page path, mailed to the user or returned to the caller.
        String link = "/";
        JSONObject toReturn = new JSONObject().put("id", userId);
        String mail = sd().getUserEMailID(userId);
        // Any failure is caught and answered with "link" instead of "email_id". That covers the
        // missing address thrown here and a mail send that throws. For example, a user without an
        // address gets {"id": ..., "link": "/"}.
        try {
            if (mail == null) {
                throw new SDPAPIException("No mail address", 4001);
            }
            com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification(mail, "Password reset",
                    "Set a new password on the sign-in page: " + link, null, null, null);
            toReturn.put("email_id", mail);
        } catch (Exception e) {
            toReturn.put("link", link);
        }
        return toReturn;
    }

    // ------------------------------------------------------------------ CI attributes

    /** The CI type given for the user (citype.id), or null. */
    public Long getCITypeID(APIRequest apiRequest) {
        // Without input, or when citype has no id, the answer is null.
        EntityBeanObject bean = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
        JSONObject ciType = bean == null ? null : bean.optJSONObject("citype");
        return ciType == null || !ciType.has("id") ? null : ciType.getLong("id");
    }

    /** CI attribute tables are not part of this installation's CMDB, so users have no CI attributes. */
    public void addCIAttributesData(EntityBeanObject bean, Long ciTypeId, DataObject dobj) throws SDPAPIException {
        // This and the next two CI attribute hooks always fail with 4001 on "citype".
        throw new SDPAPIException(4001, "citype");
    }

    public void updateCIAttributesData(APIRequest apiRequest, Long ciTypeId, DataObject dobj) throws SDPAPIException {
        throw new SDPAPIException(4001, "citype");
    }

    public void getAllCIAttributesData(APIRequest apiRequest, JSONArray rows, Long ciTypeId) throws SDPAPIException {
        throw new SDPAPIException(4001, "citype");
    }

    // ------------------------------------------------------------------ listener

    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (event.operation == EntityOperation.DELETE) {
            // Before a delete, UserUtil's pre-delete step gets the id while the user's rows still
            // exist.
            UserUtil.getInstance().beforeDeleteUserFromApp(event.entityId);
        }
    }

    /** The user lifecycle steps of UserUtil (integrations, two-factor enrolment, search index). */
    public void afterDBEvent(EntityEvent event) throws Exception {
        String entityName = event.getEntity().getName();
        // An add passes the new bean. An update passes the new and the old read-only bean. A
        // delete first removes the user from the application, then deletes it by its id as a
        // string.
        if (event.operation == EntityOperation.ADD) {
            UserUtil.getInstance().addUser(event.new_beanobj, entityName, event.entityId);
        } else if (event.operation == EntityOperation.UPDATE) {
            UserUtil.getInstance().updateUser(event.new_beanobj, event.old_ro_beanobj, entityName, event.entityId);
        } else if (event.operation == EntityOperation.DELETE) {
            UserUtil.getInstance().deleteUserFromApplication(new Long[] {event.entityId});
            UserUtil.getInstance().deleteUser(new String[] {String.valueOf(event.entityId)});
        }
    }
}
