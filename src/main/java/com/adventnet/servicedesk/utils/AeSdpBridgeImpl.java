package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service-desk build's answers to AeSdpBridgeInterface.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    private static final Logger LOGGER = Logger.getLogger(AeSdpBridgeImpl.class.getName());

    /**
     * The Projects tab is shown when the Projects module is on and the user holds ViewProjects.
     */
    public boolean isUserAllowedToViewProjectsTab() {
        return ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects");
    }

    /** No telephony server and no integrations are configured here, so these are only logged. */
    public void handleEntityDelete(String entityName, Long[] ids) {
        LOGGER.log(Level.FINE, "Deleted {0} {1}", new Object[] {entityName, Arrays.toString(ids)});
    }

    public void handleUserDeleteForTelephony(Long userId) {
        LOGGER.log(Level.FINE, "No telephony extension for deleted user {0}", userId);
    }

    public void handleEntityForIntegration(String action, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) {
        LOGGER.log(Level.FINE, "No integration for {0} of user {1}", new Object[] {action, userId});
    }

    public void deregisterExtension(String sipUser) {
        LOGGER.log(Level.FINE, "No telephony extension {0} to deregister", sipUser);
    }

    /** Space history belongs to the facilities build's Space module, which this build leaves out. */
    public void addHistoryForSpaceAssetAsso(Long oldSpaceId, Long newSpaceId, Object assetId) {
        LOGGER.log(Level.FINE, "Asset {0} moved from space {1} to {2}", new Object[] {assetId, oldSpaceId, newSpaceId});
    }

    public void addHistoryForChildEntity(String operation, String description, DataObject childDO) {
        LOGGER.log(Level.FINE, "Space mapping {0}: {1}", new Object[] {operation, description});
    }

    /** No subscription service is configured here ("reupdate" after a user import), so this is only logged. */
    public void msSubscriptionAction(String action) {
        LOGGER.log(Level.FINE, "No subscription service for {0}", action);
    }

    /**
     * The dollar variables of the service catalog's additional fields (ColumnAliases of
     * ServiceCatalog_Fields): "$" and the column, shown as the prefix and the field's name.
     */
    public HashMap<String, String> getAllServiceUDFFields(String displayPrefix) throws Exception {
        HashMap<String, String> fields = new HashMap<String, String>();
        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO("ServiceCatalog_Fields");
        for (Iterator<?> rows = udfDO.getRows("ColumnAliases"); rows.hasNext();) {
            Row row = (Row) rows.next();
            fields.put("$" + row.get("COLUMNNAME"), displayPrefix + " - " + row.get("ALIASNAME"));
        }
        return fields;
    }

    /**
     * The dollar variables of release notifications (module release, release_approval or
     * release_status): the subject's, or for the content also the description, the link and the
     * module's own ones.
     */
    public JSONArray getReleaseVariables(Long userId, String module, boolean forSubject) {
        SDResourceBundle bundle = new SDResourceBundle(userId);
        JSONArray variables = new JSONArray();
        String[][] names = {{"$ReleaseID", "sdp.release.releaseid"}, {"$Title", "sdp.itil.common.title"}, {"$ReleaseType", "sdp.release.releasetype"},
            {"$Priority", "sdp.requests.common.priority"}, {"$StageName", "sdp.admin.change.stage"}, {"$StatusName", "sdp.admin.change.status"}};
        for (String[] name : names) {
            variables.put(new JSONObject().put("name", name[0]).put("display_name", bundle.getString(name[1])));
        }
        if (!forSubject) {
            variables.put(new JSONObject().put("name", "$Description").put("display_name", bundle.getString("sdp.common.description")));
            variables.put(new JSONObject().put("name", "$ReleaseLink").put("display_name", bundle.getString("sdp.release.releaselink")));
            if ("release_approval".equalsIgnoreCase(module)) {
                variables.put(new JSONObject().put("name", "$ApprovalLink").put("display_name", bundle.getString("sdp.admin.notification.approvallink")));
                variables.put(new JSONObject().put("name", "$ApproverName").put("display_name", bundle.getString("sdp.admin.notification.approvername")));
            } else if ("release_status".equalsIgnoreCase(module)) {
                variables.put(new JSONObject().put("name", "$StatusComments").put("display_name", bundle.getString("sdp.change.statuscomments")));
            }
        }
        return variables;
    }

    /**
     * The mail types of the notification rules whose content may carry images: the request mails
     * technicians send (reply, forward, notify, recommend), the approval mails and the mention in notes.
     */
    public Collection<String> getImageSupportedNotifyTypeFromRules() {
        return Arrays.asList("RequestReply_E-Mail", "RequestForward_E-Mail", "ReqTechNotify_E-Mail", "RecommendTemplate_E-Mail", "Approval_Request_Level1",
                "Approval_Request_Level2", "Approval_Request_Level3", "Approval_Request_Level4", "Approval_Request_Level5", "Request_Notes_Mention");
    }

    /** Binds the request to the thread while its workflows run; answers the request it replaced. */
    public java.util.Map preWorkFlowHook(com.calvodex.sdpod.v3api.APIRequest apiRequest) {
        java.util.Map values = new java.util.HashMap();
        values.put("previous_request", com.calvodex.sdpod.v3api.APIContext.setAPIRequest(apiRequest));
        return values;
    }

    /** Binds back the request the workflows replaced. */
    public void postWorkFlowHook(com.calvodex.sdpod.v3api.APIRequest apiRequest, java.util.Map values) {
        com.calvodex.sdpod.v3api.APIContext.setAPIRequest((com.calvodex.sdpod.v3api.APIRequest) values.get("previous_request"));
    }
}
