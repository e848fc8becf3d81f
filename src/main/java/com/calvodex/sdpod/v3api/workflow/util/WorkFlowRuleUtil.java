package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher.NotificationActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workflow rules and notifications of one module: who may read its notification templates and
 * their dollar variables, and those variables. getInstance answers the util of a module that has
 * workflow rules (module names compared case-insensitively), none for any other.
 */
public class WorkFlowRuleUtil {

    private static final Map<String, WorkFlowRuleUtil> INSTANCES = new LinkedHashMap<String, WorkFlowRuleUtil>();

    static {
        for (String module : new String[] {"request", "br", "change", "change_approval", "change_status", "release", "release_approval", "release_status"}) {
            INSTANCES.put(module, new WorkFlowRuleUtil(module));
        }
        for (String entity : new String[] {"asset", "workstation", "virtual_host", "virtual_machine", "assetci", "workstationci"}) {
            INSTANCES.put(entity, new WorkFlowRuleUtil(entity));
        }
    }

    protected final String module;

    protected WorkFlowRuleUtil(String module) {
        this.module = module;
    }

    public static Optional<WorkFlowRuleUtil> getInstance(String module) {
        return Optional.ofNullable(module == null ? null : INSTANCES.get(module.toLowerCase()));
    }

    /** Requesters may not read the dollar variables of notifications. */
    public boolean isNotificationDollarVariableOperationAuthorized() {
        return !ServiceDeskUtil.getInstance().isLoggedInUserRequester();
    }

    /** A template of the module is for those who configure the help desk (role HelpdeskConfig). */
    public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles, NotificationTemplateBean bean, APIRequest apiRequest) {
        return apiRequest.isUserInRole("HelpdeskConfig");
    }

    /**
     * The dollar variables of the module's subject (operation subject_dollar_variables) or content
     * (content_dollar_variables): the allowed_variables of the template metainfo for the module.
     */
    public APIResult populateDollarVariable(APIRequest apiRequest) throws Exception {
        String operation = apiRequest.convenienceOperationName;
        APIRequest meta = SDPAPIUtil.invokeConvenienceOperation(apiRequest.entity.getName(), null, null, EntityOperation.GET, new JSONObject().put("for", module),
                null, "metainfo", apiRequest.userId, false, false, false, false, null, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(meta)) {
            return meta.result;
        }
        JSONObject field = meta.result.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields")
                .getJSONObject(operation.startsWith("subject") ? "subject" : "content");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operation, false);
        er.setData(field.optJSONArray("allowed_variables") == null ? new JSONArray() : field.getJSONArray("allowed_variables"));
        return new APIResult(er);
    }

    private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());

    /** The workflow state of an API request (made on first use); a fresh one outside any request. */
    public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
        if (apiRequest == null) {
            return new WorkFlowTransientObject();
        }
        WorkFlowTransientObject transientObject = (WorkFlowTransientObject) apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
        if (transientObject == null) {
            transientObject = new WorkFlowTransientObject();
            apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", transientObject);
        }
        return transientObject;
    }

    /** In a pre-DB run a post-DB action is left, with the operations running, for after the write: true when left. */
    public static boolean leaveForAfterTheWrite(WorkFlowExecutionIO io, ActionDetail action) {
        if (action.isPreDBAction() || io == null || io.invocationType != WorkFlowConfig.WorkFlowInvocationType.PRE_DB) {
            return false;
        }
        getWorkFlowTransientObjFromAPIRequest(io.getEvent().get().request).postDBActions
                .add(Pair.of(new ArrayList<>(io.getWorkFlowOperationInfo().get().getOnGoingWorkFlowOperationStack()), action));
        return true;
    }

    public static void logMessage(String className, Level level, String message) {
        LOGGER.logp(level, className, null, message);
    }

    public static void logSevereMessage(Object source, String message) {
        logMessage(source.getClass().getName(), Level.SEVERE, message);
    }

    public static void logWarningMessage(Object source, String message) {
        logMessage(source.getClass().getName(), Level.WARNING, message);
    }

    public static void logInfoMessage(Object source, String message) {
        logMessage(source.getClass().getName(), Level.INFO, message);
    }

    public static void logFineMessage(Object source, String message) {
        logMessage(source.getClass().getName(), Level.FINE, message);
    }

    /** The module id (EntityDefinition.ENTITY_ID) of an entity, null when it has none. */
    public static Long getModuleId(String entity) throws Exception {
        return (Long) DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entity, QueryConstants.EQUAL, false))
                .getFirstValue("EntityDefinition", "ENTITY_ID");
    }

    /** The parent record notifications of the entity are kept against; none when the entity names no such parent. */
    public static Optional<Pair<String, EntityBeanObject>> getParentEntityAndBean(String entity, EntityBeanObject bean, Object persistenceEntity, boolean forNotification) {
        return Optional.empty();
    }

    public WorkFlowEventFactory getWorkFlowEventFactory() {
        return new WorkFlowEventFactory();
    }

    /** The criteria of the module's rules are used as stored. */
    public JSONArray modifyRuleCriteria(JSONArray criteria) {
        return criteria;
    }

    /** Notifications are HTML when the setting says so (GlobalConfig Notification/HTMLEnabled). */
    public boolean isHtmlEnabledForNotification() {
        return ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
    }

    /** The module's notifications are used as configured. */
    public void modifyNotificationActionDetail(NotificationActionDetail detail, EntityDOHolder entityDOHolder) {
    }

    /** No external action runs before the module's notifications. */
    public ExternalActionDispatcher.ExternalActionDetail getExternalActionDetailPreHookForNotification(NotificationActionDetail detail, Long templateId) {
        return null;
    }

    /** The attachments of the record. */
    public String getAttachmentURLForDollarVar(String dollarVariable, EntityBeanObject bean) {
        return "/" + bean.getEntity().getPluralName() + "/" + bean.getId() + "/attachments";
    }

    /**
     * Adds to the to and cc addresses of a notification (those given stay) its users (their mail addresses, or for
     * SMS their SMS mail addresses) and placeholders (the user a field of the record names, the
     * placeholder's NAME); org roles have no members here.
     */
    public void getNotificationAddress(NotificationActionDetail detail, EntityDOHolder entityDOHolder, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        boolean sms = detail.getNotificationMode() == WorkFlowConfig.NotificationModeType.SMS;
        detail.setToAddress(join(detail.getToAddress(), addresses(detail.getToUserList(), detail.getToPlaceHolderList(), entityDOHolder, sms)));
        String cc = join(detail.getCcAddress(), addresses(detail.getCcUserList(), detail.getCcPlaceHolderList(), entityDOHolder, sms));
        detail.setCCAddress(cc.isEmpty() ? null : cc);
    }

    /** The addresses already given (a script's) and the resolved ones. */
    private static String join(String given, String resolved) {
        return given == null || given.isEmpty() ? resolved : resolved.isEmpty() ? given : given + "," + resolved;
    }

    private static String addresses(List users, List placeHolders, EntityDOHolder entityDOHolder, boolean sms) throws Exception {
        List<Object> userIds = new ArrayList<Object>(users);
        for (Object placeHolder : placeHolders) {
            Object value = ((JSONObject) entityDOHolder.getNewEntityObject()).opt(ServiceDeskUtil.getInstance().getPlaceHolderName((Long) placeHolder, "NAME"));
            if (value instanceof JSONObject && ((JSONObject) value).has("id")) {
                userIds.add(((JSONObject) value).get("id"));
            }
        }
        List<String> addresses = new ArrayList<String>();
        for (Object userId : userIds) {
            Long id = Long.valueOf(userId.toString());
            Object address = sms ? ResourcesUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), id, QueryConstants.EQUAL)).getFirstValue("SDUser", "SMSMAILID")
                    : ServiceDeskUtil.getInstance().getUserEMailID(id);
            if (address != null && !address.toString().isEmpty()) {
                addresses.add(address.toString());
            }
        }
        return String.join(",", addresses);
    }
}
