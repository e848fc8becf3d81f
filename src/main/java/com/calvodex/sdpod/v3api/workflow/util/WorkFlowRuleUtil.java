package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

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
}
