package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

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
